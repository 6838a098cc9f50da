/*
 * Builds and holds the app's object graph as a tree of Hilt components: one application-wide
 * component made once from an ApplicationContextModule, with retained-activity, activity,
 * fragment, view, view-model and service components below it that keep references back to their
 * parents. The application component creates each shared object lazily through numbered
 * SwitchingProvider cases wrapped in DoubleCheck, so an object is built on its first get() and
 * reused after that. Each case pulls its own dependencies by calling get() on sibling providers,
 * so one request can build a long chain. Lower components cache nothing except the retained
 * lifecycle; they inject activities, services and a receiver with the shared instances and build
 * view models fresh on every request. Both initialize methods must run before any provider is
 * used, and the DirectCallSession and VoiceSession pair, which need each other, are tied together
 * through a DelegateFactory.
 */
package ru.welvetec.android;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Map;
import java.util.Set;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

import ru.welvetec.android.notifications.MessageNotificationReceiver;
import ru.welvetec.android.notifications.MessageNotificationReceiver_MembersInjector;
import ru.welvetec.android.notifications.MessageNotifications;
import ru.welvetec.android.ui.RootViewModel;
import ru.welvetec.android.ui.RootViewModel_HiltModules;
import ru.welvetec.android.ui.RootViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.welvetec.android.ui.RootViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.welvetec.android.ui.auth.AuthViewModel;
import ru.welvetec.android.ui.auth.AuthViewModel_HiltModules;
import ru.welvetec.android.ui.auth.AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.welvetec.android.ui.auth.AuthViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.welvetec.android.ui.call.CommunicationRouting;
import ru.welvetec.android.ui.call.DirectCallService;
import ru.welvetec.android.ui.call.DirectCallService_MembersInjector;
import ru.welvetec.android.ui.call.DirectCallSession;
import ru.welvetec.android.ui.call.DirectCallViewModel;
import ru.welvetec.android.ui.call.DirectCallViewModel_HiltModules;
import ru.welvetec.android.ui.call.DirectCallViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.welvetec.android.ui.call.DirectCallViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.welvetec.android.ui.chat.ChatViewModel;
import ru.welvetec.android.ui.chat.ChatViewModel_HiltModules;
import ru.welvetec.android.ui.chat.ChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.welvetec.android.ui.chat.ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.welvetec.android.ui.chats.ChatListViewModel;
import ru.welvetec.android.ui.chats.ChatListViewModel_HiltModules;
import ru.welvetec.android.ui.chats.ChatListViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.welvetec.android.ui.chats.ChatListViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.welvetec.android.ui.favourites.FavouritesViewModel;
import ru.welvetec.android.ui.favourites.FavouritesViewModel_HiltModules;
import ru.welvetec.android.ui.favourites.FavouritesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.welvetec.android.ui.favourites.FavouritesViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.welvetec.android.ui.group.GroupCreateViewModel;
import ru.welvetec.android.ui.group.GroupCreateViewModel_HiltModules;
import ru.welvetec.android.ui.group.GroupCreateViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.welvetec.android.ui.group.GroupCreateViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.welvetec.android.ui.group.GroupViewModel;
import ru.welvetec.android.ui.group.GroupViewModel_HiltModules;
import ru.welvetec.android.ui.group.GroupViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.welvetec.android.ui.group.GroupViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.welvetec.android.ui.group.InviteViewModel;
import ru.welvetec.android.ui.group.InviteViewModel_HiltModules;
import ru.welvetec.android.ui.group.InviteViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.welvetec.android.ui.group.InviteViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.welvetec.android.ui.music.MusicController;
import ru.welvetec.android.ui.music.MusicPlaybackService;
import ru.welvetec.android.ui.music.MusicPlaybackService_MembersInjector;
import ru.welvetec.android.ui.music.MusicPlaylists;
import ru.welvetec.android.ui.music.MusicSleepTimer;
import ru.welvetec.android.ui.music.MusicViewModel;
import ru.welvetec.android.ui.music.MusicViewModel_HiltModules;
import ru.welvetec.android.ui.music.MusicViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.welvetec.android.ui.music.MusicViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.welvetec.android.ui.notes.NotesViewModel;
import ru.welvetec.android.ui.notes.NotesViewModel_HiltModules;
import ru.welvetec.android.ui.notes.NotesViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.welvetec.android.ui.notes.NotesViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.welvetec.android.ui.profile.ProfileViewModel;
import ru.welvetec.android.ui.profile.ProfileViewModel_HiltModules;
import ru.welvetec.android.ui.profile.ProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.welvetec.android.ui.profile.ProfileViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.welvetec.android.ui.settings.SettingsViewModel;
import ru.welvetec.android.ui.settings.SettingsViewModel_HiltModules;
import ru.welvetec.android.ui.settings.SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.welvetec.android.ui.settings.SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.welvetec.android.ui.share.IncomingShareViewModel;
import ru.welvetec.android.ui.share.IncomingShareViewModel_HiltModules;
import ru.welvetec.android.ui.share.IncomingShareViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.welvetec.android.ui.share.IncomingShareViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.welvetec.android.ui.voice.ParticipantAudioPreferences;
import ru.welvetec.android.ui.voice.VoiceSession;
import ru.welvetec.android.ui.voice.VoiceSessionService;
import ru.welvetec.android.ui.voice.VoiceSessionService_MembersInjector;
import ru.welvetec.android.ui.voice.VoiceViewModel;
import ru.welvetec.android.ui.voice.VoiceViewModel_HiltModules;
import ru.welvetec.android.ui.voice.VoiceViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import ru.welvetec.android.ui.voice.VoiceViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import ru.welvetec.android.update.AppUpdater;
import ru.welvetec.core.data.ChatDraftRepository;
import ru.welvetec.core.data.ChatFlagsRepository;
import ru.welvetec.core.data.ChatRepository;
import ru.welvetec.core.data.ConnectivityMonitor;
import ru.welvetec.core.data.DiscoveryRepository;
import ru.welvetec.core.data.GroupRepository;
import ru.welvetec.core.data.MediaRepository;
import ru.welvetec.core.data.MessageRepository;
import ru.welvetec.core.data.MessageSyncRepository;
import ru.welvetec.core.data.MusicRepository;
import ru.welvetec.core.data.RealtimeCoordinator;
import ru.welvetec.core.data.SessionRepository;
import ru.welvetec.core.data.SettingsRepository;
import ru.welvetec.core.database.ChatDao;
import ru.welvetec.core.database.DatabaseModule_ProvideChatDaoFactory;
import ru.welvetec.core.database.DatabaseModule_ProvideDatabaseFactory;
import ru.welvetec.core.database.DatabaseModule_ProvideMessageDaoFactory;
import ru.welvetec.core.database.DatabaseModule_ProvideOutboxDaoFactory;
import ru.welvetec.core.database.DatabaseModule_ProvideReadStateDaoFactory;
import ru.welvetec.core.database.DatabaseModule_ProvideUserDaoFactory;
import ru.welvetec.core.database.MessageDao;
import ru.welvetec.core.database.WelveTecDatabase;
import ru.welvetec.core.database.OutboxDao;
import ru.welvetec.core.database.ReadStateDao;
import ru.welvetec.core.database.UserDao;
import ru.welvetec.core.datastore.TokenDataStore;
import ru.welvetec.core.network.api.AuthApi;
import ru.welvetec.core.network.api.ChatsApi;
import ru.welvetec.core.network.api.DiscoveryApi;
import ru.welvetec.core.network.api.InvitesApi;
import ru.welvetec.core.network.api.MediaApi;
import ru.welvetec.core.network.api.MessagesApi;
import ru.welvetec.core.network.api.MusicApi;
import ru.welvetec.core.network.api.MusicPlaybackApi;
import ru.welvetec.core.network.api.MusicPlaybackModule_PlaybackApiFactory;
import ru.welvetec.core.network.api.StickersApi;
import ru.welvetec.core.network.api.UsersApi;
import ru.welvetec.core.network.auth.AuthInterceptor;
import ru.welvetec.core.network.auth.MediaCallFactory;
import ru.welvetec.core.network.auth.TokenAuthenticator;
import ru.welvetec.core.network.auth.TokenRefresher;
import ru.welvetec.core.network.di.DiscoveryModule_DiscoveryApiFactory;
import ru.welvetec.core.network.di.NetworkModule_ProvideAuthApiFactory;
import ru.welvetec.core.network.di.NetworkModule_ProvideChatsApiFactory;
import ru.welvetec.core.network.di.NetworkModule_ProvideInvitesApiFactory;
import ru.welvetec.core.network.di.NetworkModule_ProvideJsonFactory;
import ru.welvetec.core.network.di.NetworkModule_ProvideLoggingFactory;
import ru.welvetec.core.network.di.NetworkModule_ProvideMediaApiFactory;
import ru.welvetec.core.network.di.NetworkModule_ProvideMessagesApiFactory;
import ru.welvetec.core.network.di.NetworkModule_ProvideMusicApiFactory;
import ru.welvetec.core.network.di.NetworkModule_ProvideOkHttpClientFactory;
import ru.welvetec.core.network.di.NetworkModule_ProvideRefreshAuthApiFactory;
import ru.welvetec.core.network.di.NetworkModule_ProvideRefreshClientFactory;
import ru.welvetec.core.network.di.NetworkModule_ProvideRefreshRetrofitFactory;
import ru.welvetec.core.network.di.NetworkModule_ProvideRetrofitFactory;
import ru.welvetec.core.network.di.NetworkModule_ProvideStickersApiFactory;
import ru.welvetec.core.network.di.NetworkModule_ProvideUsersApiFactory;
import ru.welvetec.core.network.socket.WelveTecSocket;

/**
 * Outer holder that exposes only the static builder(). The suppressed unchecked and rawtypes
 * warnings cover the (T) casts in every SwitchingProvider.get() and the raw Provider casts used
 * when filling the view-model map.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DaggerWelveTecApp_HiltComponents_SingletonC {
  // Private and empty, so the class is never instantiated; the only way in is builder().
  private DaggerWelveTecApp_HiltComponents_SingletonC() {
  }

  // Returns a fresh Builder on every call, so no state is shared between separate builds.
  public static Builder builder() {
    return new Builder();
  }

  // Collects the single required module; build() refuses to run until applicationContextModule has
  // been called.
  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    /**
     * A null module fails right here through checkNotNull rather than later at build time; calling
     * this twice keeps only the last module passed.
     */
    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * Throws if the module was never supplied. Each successful build returns a separate
     * SingletonCImpl with its own caches, so building twice yields two databases, two sockets and
     * two of every other shared object.
     */
    public WelveTecApp_HiltComponents.SingletonC build() {
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  // Application-wide component: owns one cached instance of every shared repository, API, client
  // and session, and creates the builders for the retained-activity and service components, which
  // receive this instance as their parent.
  private static final class SingletonCImpl extends WelveTecApp_HiltComponents.SingletonC {
    /**
     * Kept so that any case needing a Context can call
     * ApplicationContextModule_ProvideContextFactory.provideContext on it at the moment the object
     * is built.
     */
    private final ApplicationContextModule applicationContextModule;

    /**
     * Self reference handed to every SwitchingProvider and child builder, so they can reach
     * sibling providers through its fields.
     */
    private final SingletonCImpl singletonCImpl = this;

    /**
     * Each Provider field below holds a DoubleCheck-wrapped SwitchingProvider once the initialize
     * methods have run; before that the fields are null and any get() would fail with a
     * NullPointerException.
     */
    private Provider<TokenDataStore> tokenDataStoreProvider;

    private Provider<HttpLoggingInterceptor> provideLoggingProvider;

    /**
     * OkHttpClient used only for token refresh. Its case receives the logging interceptor and none
     * of the auth objects, so calls through it pass through neither AuthInterceptor nor
     * TokenAuthenticator.
     */
    private Provider<OkHttpClient> provideRefreshClientProvider;

    private Provider<Json> provideJsonProvider;

    private Provider<Retrofit> provideRefreshRetrofitProvider;

    /**
     * AuthApi bound to the refresh Retrofit; it is a separate instance from provideAuthApiProvider
     * below, and only TokenRefresher receives it.
     */
    private Provider<AuthApi> provideRefreshAuthApiProvider;

    /**
     * One TokenRefresher is shared by MediaCallFactory, WelveTecSocket and TokenAuthenticator, so
     * all three work through the same refresher instance.
     */
    private Provider<TokenRefresher> tokenRefresherProvider;

    private Provider<MediaCallFactory> mediaCallFactoryProvider;

    private Provider<WelveTecSocket> welveTecSocketProvider;

    private Provider<AuthInterceptor> authInterceptorProvider;

    private Provider<TokenAuthenticator> tokenAuthenticatorProvider;

    /**
     * Main OkHttpClient, built from the shared logging interceptor together with AuthInterceptor
     * and TokenAuthenticator; every API interface except the refresh AuthApi is created from the
     * Retrofit that wraps it.
     */
    private Provider<OkHttpClient> provideOkHttpClientProvider;

    private Provider<Retrofit> provideRetrofitProvider;

    private Provider<ChatsApi> provideChatsApiProvider;

    /**
     * Single cached database instance; the five DAO methods below all read it, so every DAO in the
     * graph comes from this one database.
     */
    private Provider<WelveTecDatabase> provideDatabaseProvider;

    private Provider<UsersApi> provideUsersApiProvider;

    /**
     * AuthApi built on the main Retrofit. SessionRepository and SettingsViewModel receive this
     * one, not the refresh variant.
     */
    private Provider<AuthApi> provideAuthApiProvider;

    private Provider<SessionRepository> sessionRepositoryProvider;

    private Provider<ChatFlagsRepository> chatFlagsRepositoryProvider;

    private Provider<ConnectivityMonitor> connectivityMonitorProvider;

    private Provider<ChatRepository> chatRepositoryProvider;

    private Provider<MessagesApi> provideMessagesApiProvider;

    private Provider<MessageSyncRepository> messageSyncRepositoryProvider;

    private Provider<MessageRepository> messageRepositoryProvider;

    private Provider<ChatDraftRepository> chatDraftRepositoryProvider;

    private Provider<RealtimeCoordinator> realtimeCoordinatorProvider;

    private Provider<SettingsRepository> settingsRepositoryProvider;

    private Provider<MessageNotifications> messageNotificationsProvider;

    private Provider<AppUpdater> appUpdaterProvider;

    private Provider<DevicePerformance> devicePerformanceProvider;

    private Provider<MediaApi> provideMediaApiProvider;

    private Provider<MediaRepository> mediaRepositoryProvider;

    private Provider<DiscoveryApi> discoveryApiProvider;

    private Provider<DiscoveryRepository> discoveryRepositoryProvider;

    private Provider<MusicApi> provideMusicApiProvider;

    private Provider<MusicPlaybackApi> playbackApiProvider;

    private Provider<MusicRepository> musicRepositoryProvider;

    private Provider<StickersApi> provideStickersApiProvider;

    private Provider<MusicController> musicControllerProvider;

    /**
     * Holds a DelegateFactory rather than a DoubleCheck directly, so that VoiceSession can be
     * handed this provider before the real DirectCallSession provider exists.
     */
    private Provider<DirectCallSession> directCallSessionProvider;

    private Provider<ParticipantAudioPreferences> participantAudioPreferencesProvider;

    private Provider<CommunicationRouting> communicationRoutingProvider;

    private Provider<VoiceSession> voiceSessionProvider;

    private Provider<InvitesApi> provideInvitesApiProvider;

    private Provider<GroupRepository> groupRepositoryProvider;

    private Provider<MusicPlaylists> musicPlaylistsProvider;

    /**
     * Cached once, so MusicViewModel and MusicPlaybackService both receive the same
     * MusicSleepTimer instance.
     */
    private Provider<MusicSleepTimer> musicSleepTimerProvider;

    /**
     * Stores the module first, because cases that need a Context read it, then assigns all
     * provider fields across the two initialize methods; no object is built during construction.
     */
    private SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
      initialize(applicationContextModuleParam);
      initialize2(applicationContextModuleParam);

    }

    /**
     * The DAO methods are not cached: each call passes the cached database to the module factory
     * again. For example, building MessageNotifications calls chatDao, messageDao, readStateDao
     * and userDao once each.
     */
    private ChatDao chatDao() {
      return DatabaseModule_ProvideChatDaoFactory.provideChatDao(provideDatabaseProvider.get());
    }

    private UserDao userDao() {
      return DatabaseModule_ProvideUserDaoFactory.provideUserDao(provideDatabaseProvider.get());
    }

    private MessageDao messageDao() {
      return DatabaseModule_ProvideMessageDaoFactory.provideMessageDao(provideDatabaseProvider.get());
    }

    private ReadStateDao readStateDao() {
      return DatabaseModule_ProvideReadStateDaoFactory.provideReadStateDao(provideDatabaseProvider.get());
    }

    private OutboxDao outboxDao() {
      return DatabaseModule_ProvideOutboxDaoFactory.provideOutboxDao(provideDatabaseProvider.get());
    }

    /**
     * Assigns the first group of providers. The id given to each SwitchingProvider selects its
     * case in get(), and ids do not follow field order, so the case for an id must return the type
     * the field declares or a ClassCastException appears at use. No get() is called here, so
     * assignment order builds nothing.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // TokenDataStore (id 1) is built from the application Context and shared by
      // MediaCallFactory, TokenRefresher, WelveTecSocket, AuthInterceptor, SessionRepository and
      // SettingsViewModel.
      this.tokenDataStoreProvider = DoubleCheck.provider(new SwitchingProvider<TokenDataStore>(singletonCImpl, 1));
      this.provideLoggingProvider = DoubleCheck.provider(new SwitchingProvider<HttpLoggingInterceptor>(singletonCImpl, 6));
      this.provideRefreshClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 5));
      this.provideJsonProvider = DoubleCheck.provider(new SwitchingProvider<Json>(singletonCImpl, 7));
      // Refresh chain: the first get() on id 3 runs case 3, which calls get() on id 4, which in
      // turn fetches id 5 (client, which pulls the logging interceptor id 6) and id 7 (Json).
      this.provideRefreshRetrofitProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(singletonCImpl, 4));
      this.provideRefreshAuthApiProvider = DoubleCheck.provider(new SwitchingProvider<AuthApi>(singletonCImpl, 3));
      this.tokenRefresherProvider = DoubleCheck.provider(new SwitchingProvider<TokenRefresher>(singletonCImpl, 2));
      // MediaCallFactory is id 0; its first get() also builds TokenDataStore and the whole refresh
      // chain through TokenRefresher.
      this.mediaCallFactoryProvider = DoubleCheck.provider(new SwitchingProvider<MediaCallFactory>(singletonCImpl, 0));
      this.welveTecSocketProvider = DoubleCheck.provider(new SwitchingProvider<WelveTecSocket>(singletonCImpl, 10));
      this.authInterceptorProvider = DoubleCheck.provider(new SwitchingProvider<AuthInterceptor>(singletonCImpl, 15));
      this.tokenAuthenticatorProvider = DoubleCheck.provider(new SwitchingProvider<TokenAuthenticator>(singletonCImpl, 16));
      // Main client id 14 pulls logging (6), AuthInterceptor (15) and TokenAuthenticator (16); the
      // latter again needs TokenRefresher (2), so the refresh stack is built before the main one
      // can exist.
      this.provideOkHttpClientProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 14));
      this.provideRetrofitProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(singletonCImpl, 13));
      this.provideChatsApiProvider = DoubleCheck.provider(new SwitchingProvider<ChatsApi>(singletonCImpl, 12));
      this.provideDatabaseProvider = DoubleCheck.provider(new SwitchingProvider<WelveTecDatabase>(singletonCImpl, 17));
      this.provideUsersApiProvider = DoubleCheck.provider(new SwitchingProvider<UsersApi>(singletonCImpl, 19));
      this.provideAuthApiProvider = DoubleCheck.provider(new SwitchingProvider<AuthApi>(singletonCImpl, 21));
      this.sessionRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<SessionRepository>(singletonCImpl, 20));
      this.chatFlagsRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ChatFlagsRepository>(singletonCImpl, 18));
      this.connectivityMonitorProvider = DoubleCheck.provider(new SwitchingProvider<ConnectivityMonitor>(singletonCImpl, 22));
      // ChatRepository is id 11 and needs ChatsApi, the database, ChatFlagsRepository, the socket,
      // SessionRepository and ConnectivityMonitor, so its first get() builds most of the network
      // and storage layer.
      this.chatRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ChatRepository>(singletonCImpl, 11));
      this.provideMessagesApiProvider = DoubleCheck.provider(new SwitchingProvider<MessagesApi>(singletonCImpl, 24));
      this.messageSyncRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<MessageSyncRepository>(singletonCImpl, 25));
      this.messageRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<MessageRepository>(singletonCImpl, 23));
      this.chatDraftRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<ChatDraftRepository>(singletonCImpl, 26));
    }

    /**
     * Second group of assignments. It relies only on the fields being set before any get(), not on
     * anything initialize built, because nothing is built during either method.
     */
    @SuppressWarnings("unchecked")
    private void initialize2(final ApplicationContextModule applicationContextModuleParam) {
      // RealtimeCoordinator is id 9 and is assigned here although MessageNotifications (id 8),
      // which needs it, is assigned after it; that is fine because fields are read only when get()
      // runs.
      this.realtimeCoordinatorProvider = DoubleCheck.provider(new SwitchingProvider<RealtimeCoordinator>(singletonCImpl, 9));
      this.settingsRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<SettingsRepository>(singletonCImpl, 27));
      this.messageNotificationsProvider = DoubleCheck.provider(new SwitchingProvider<MessageNotifications>(singletonCImpl, 8));
      this.appUpdaterProvider = DoubleCheck.provider(new SwitchingProvider<AppUpdater>(singletonCImpl, 28));
      this.devicePerformanceProvider = DoubleCheck.provider(new SwitchingProvider<DevicePerformance>(singletonCImpl, 29));
      this.provideMediaApiProvider = DoubleCheck.provider(new SwitchingProvider<MediaApi>(singletonCImpl, 31));
      this.mediaRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<MediaRepository>(singletonCImpl, 30));
      this.discoveryApiProvider = DoubleCheck.provider(new SwitchingProvider<DiscoveryApi>(singletonCImpl, 33));
      this.discoveryRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<DiscoveryRepository>(singletonCImpl, 32));
      this.provideMusicApiProvider = DoubleCheck.provider(new SwitchingProvider<MusicApi>(singletonCImpl, 35));
      this.playbackApiProvider = DoubleCheck.provider(new SwitchingProvider<MusicPlaybackApi>(singletonCImpl, 36));
      this.musicRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<MusicRepository>(singletonCImpl, 34));
      this.provideStickersApiProvider = DoubleCheck.provider(new SwitchingProvider<StickersApi>(singletonCImpl, 37));
      this.musicControllerProvider = DoubleCheck.provider(new SwitchingProvider<MusicController>(singletonCImpl, 38));
      // DirectCallSession (case 39) needs a VoiceSession instance, while VoiceSession (case 40)
      // takes a Provider of DirectCallSession. This placeholder is the provider VoiceSession
      // receives, so it has to exist before any VoiceSession is built.
      this.directCallSessionProvider = new DelegateFactory<>();
      this.participantAudioPreferencesProvider = DoubleCheck.provider(new SwitchingProvider<ParticipantAudioPreferences>(singletonCImpl, 41));
      this.communicationRoutingProvider = DoubleCheck.provider(new SwitchingProvider<CommunicationRouting>(singletonCImpl, 42));
      this.voiceSessionProvider = DoubleCheck.provider(new SwitchingProvider<VoiceSession>(singletonCImpl, 40));
      // Points the placeholder at the real cached provider. DelegateFactory allows only one
      // delegate; a second setDelegate on the same placeholder throws, and before this line the
      // placeholder has nothing to forward get() to.
      DelegateFactory.setDelegate(directCallSessionProvider, DoubleCheck.provider(new SwitchingProvider<DirectCallSession>(singletonCImpl, 39)));
      this.provideInvitesApiProvider = DoubleCheck.provider(new SwitchingProvider<InvitesApi>(singletonCImpl, 44));
      this.groupRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<GroupRepository>(singletonCImpl, 43));
      this.musicPlaylistsProvider = DoubleCheck.provider(new SwitchingProvider<MusicPlaylists>(singletonCImpl, 45));
      this.musicSleepTimerProvider = DoubleCheck.provider(new SwitchingProvider<MusicSleepTimer>(singletonCImpl, 46));
    }

    /**
     * Fills WelveTecApp's injected members; the work is in injectWelveTecApp2.
     */
    @Override
    public void injectWelveTecApp(WelveTecApp welveTecApp) {
      injectWelveTecApp2(welveTecApp);
    }

    /**
     * Returns an empty set, meaning no binding supplies a value for this flag and the Hilt runtime
     * uses its default.
     */
    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      return ImmutableSet.<Boolean>of();
    }

    /**
     * Each call gives a new builder tied to this component; the retained component it builds
     * shares this component's cached objects.
     */
    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    /**
     * Each call gives a new ServiceCBuilder; every service component built from it injects this
     * component's shared instances.
     */
    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      return new ServiceCBuilder(singletonCImpl);
    }

    /**
     * Fills the receiver's injected members; the work is in injectMessageNotificationReceiver2.
     */
    @Override
    public void injectMessageNotificationReceiver(MessageNotificationReceiver messageNotificationReceiver) {
      injectMessageNotificationReceiver2(messageNotificationReceiver);
    }

    /**
     * Injecting the application is what first builds much of the graph. mediaCallFactoryProvider
     * builds TokenDataStore and the refresh stack; messageNotificationsProvider then builds
     * RealtimeCoordinator, WelveTecSocket, the main Retrofit stack, the database,
     * SessionRepository, ChatRepository, MessageRepository, MessageSyncRepository,
     * ChatDraftRepository and SettingsRepository.
     */
    private WelveTecApp injectWelveTecApp2(WelveTecApp instance) {
      WelveTecApp_MembersInjector.injectMediaCalls(instance, mediaCallFactoryProvider.get());
      WelveTecApp_MembersInjector.injectNotifications(instance, messageNotificationsProvider.get());
      return instance;
    }

    /**
     * The receiver gets the same cached MessageNotifications instance that the application and
     * MainActivity hold.
     */
    private MessageNotificationReceiver injectMessageNotificationReceiver2(
        MessageNotificationReceiver instance) {
      MessageNotificationReceiver_MembersInjector.injectMessages(instance, messageNotificationsProvider.get());
      return instance;
    }

    /**
     * One class stands in for every binding of this component: the id picks which object get()
     * builds. Only the DoubleCheck wrapper applied in the initialize methods makes the result a
     * single shared instance.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      /**
       * Selects the case in get(); it must be one of 0 to 46, or get() throws.
       */
      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      /**
       * Every call constructs a new object; returning the same instance twice is the DoubleCheck
       * wrapper's job. The unchecked cast trusts that the id matches the field's type parameter.
       */
      @Override
      @SuppressWarnings("unchecked")
      public T get() {
        switch (id) {
          case 0: // ru.welvetec.core.network.auth.MediaCallFactory 
          // Both arguments go through cached providers, so the TokenDataStore and TokenRefresher
          // here are the same ones the socket and the main client use.
          return (T) new MediaCallFactory(singletonCImpl.tokenDataStoreProvider.get(), singletonCImpl.tokenRefresherProvider.get());

          case 1: // ru.welvetec.core.datastore.TokenDataStore 
          return (T) new TokenDataStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 2: // ru.welvetec.core.network.auth.TokenRefresher 
          // Uses the refresh AuthApi (id 3), not the main one (id 21), so refresh requests travel
          // over the client that carries no AuthInterceptor or TokenAuthenticator.
          return (T) new TokenRefresher(singletonCImpl.tokenDataStoreProvider.get(), singletonCImpl.provideRefreshAuthApiProvider.get());

          case 3: // ru.welvetec.core.network.api.AuthApi 
          return (T) NetworkModule_ProvideRefreshAuthApiFactory.provideRefreshAuthApi(singletonCImpl.provideRefreshRetrofitProvider.get());

          case 4: // retrofit2.Retrofit 
          // Shares the same Json instance (id 7) as the main Retrofit, the socket and the message
          // repositories.
          return (T) NetworkModule_ProvideRefreshRetrofitFactory.provideRefreshRetrofit(singletonCImpl.provideRefreshClientProvider.get(), singletonCImpl.provideJsonProvider.get());

          case 5: // okhttp3.OkHttpClient 
          // Built only from the logging interceptor, which is the same instance the main client
          // receives.
          return (T) NetworkModule_ProvideRefreshClientFactory.provideRefreshClient(singletonCImpl.provideLoggingProvider.get());

          case 6: // okhttp3.logging.HttpLoggingInterceptor 
          return (T) NetworkModule_ProvideLoggingFactory.provideLogging();

          case 7: // kotlinx.serialization.json.Json 
          return (T) NetworkModule_ProvideJsonFactory.provideJson();

          case 8: // ru.welvetec.android.notifications.MessageNotifications 
          // Takes ten dependencies, including four freshly requested DAOs; building it pulls in
          // RealtimeCoordinator and with it most of the data layer.
          return (T) new MessageNotifications(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.realtimeCoordinatorProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.chatDao(), singletonCImpl.messageDao(), singletonCImpl.readStateDao(), singletonCImpl.userDao(), singletonCImpl.messageRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get());

          case 9: // ru.welvetec.core.data.RealtimeCoordinator 
          // Combines the socket with the chat, message, sync, session and draft repositories and
          // the shared Json, so all of them are built before the coordinator itself.
          return (T) new RealtimeCoordinator(singletonCImpl.welveTecSocketProvider.get(), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.messageRepositoryProvider.get(), singletonCImpl.messageSyncRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.provideJsonProvider.get(), singletonCImpl.chatDraftRepositoryProvider.get());

          case 10: // ru.welvetec.core.network.socket.WelveTecSocket 
          return (T) new WelveTecSocket(singletonCImpl.tokenDataStoreProvider.get(), singletonCImpl.tokenRefresherProvider.get(), singletonCImpl.provideJsonProvider.get());

          case 11: // ru.welvetec.core.data.ChatRepository 
          // Receives both the database and four DAOs taken from that same database, plus the
          // socket and ConnectivityMonitor.
          return (T) new ChatRepository(singletonCImpl.provideChatsApiProvider.get(), singletonCImpl.chatDao(), singletonCImpl.userDao(), singletonCImpl.messageDao(), singletonCImpl.readStateDao(), singletonCImpl.chatFlagsRepositoryProvider.get(), singletonCImpl.welveTecSocketProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.provideDatabaseProvider.get(), singletonCImpl.connectivityMonitorProvider.get());

          case 12: // ru.welvetec.core.network.api.ChatsApi 
          return (T) NetworkModule_ProvideChatsApiFactory.provideChatsApi(singletonCImpl.provideRetrofitProvider.get());

          case 13: // retrofit2.Retrofit 
          return (T) NetworkModule_ProvideRetrofitFactory.provideRetrofit(singletonCImpl.provideOkHttpClientProvider.get(), singletonCImpl.provideJsonProvider.get());

          case 14: // okhttp3.OkHttpClient 
          // The only client that receives AuthInterceptor and TokenAuthenticator; every
          // Retrofit-based API except the refresh AuthApi is created from it.
          return (T) NetworkModule_ProvideOkHttpClientFactory.provideOkHttpClient(singletonCImpl.provideLoggingProvider.get(), singletonCImpl.authInterceptorProvider.get(), singletonCImpl.tokenAuthenticatorProvider.get());

          case 15: // ru.welvetec.core.network.auth.AuthInterceptor 
          return (T) new AuthInterceptor(singletonCImpl.tokenDataStoreProvider.get());

          case 16: // ru.welvetec.core.network.auth.TokenAuthenticator 
          return (T) new TokenAuthenticator(singletonCImpl.tokenRefresherProvider.get());

          case 17: // ru.welvetec.core.database.WelveTecDatabase 
          // Built from the application Context; being behind DoubleCheck, provideDatabase runs
          // once for the component's lifetime.
          return (T) DatabaseModule_ProvideDatabaseFactory.provideDatabase(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 18: // ru.welvetec.core.data.ChatFlagsRepository 
          // Needs SessionRepository, which in turn needs WelveTecSocket; all of these are the
          // shared cached instances.
          return (T) new ChatFlagsRepository(singletonCImpl.provideUsersApiProvider.get(), singletonCImpl.provideChatsApiProvider.get(), singletonCImpl.chatDao(), singletonCImpl.sessionRepositoryProvider.get());

          case 19: // ru.welvetec.core.network.api.UsersApi 
          return (T) NetworkModule_ProvideUsersApiFactory.provideUsersApi(singletonCImpl.provideRetrofitProvider.get());

          case 20: // ru.welvetec.core.data.SessionRepository 
          // Combines the main AuthApi with TokenDataStore and the socket; nearly every repository
          // and view model below receives this one SessionRepository.
          return (T) new SessionRepository(singletonCImpl.provideAuthApiProvider.get(), singletonCImpl.tokenDataStoreProvider.get(), singletonCImpl.welveTecSocketProvider.get());

          case 21: // ru.welvetec.core.network.api.AuthApi 
          return (T) NetworkModule_ProvideAuthApiFactory.provideAuthApi(singletonCImpl.provideRetrofitProvider.get());

          case 22: // ru.welvetec.core.data.ConnectivityMonitor 
          return (T) new ConnectivityMonitor(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 23: // ru.welvetec.core.data.MessageRepository 
          // Receives MessageSyncRepository as well as the database and three DAOs;
          // RealtimeCoordinator is handed the same sync repository instance.
          return (T) new MessageRepository(singletonCImpl.provideMessagesApiProvider.get(), singletonCImpl.messageDao(), singletonCImpl.outboxDao(), singletonCImpl.chatDao(), singletonCImpl.welveTecSocketProvider.get(), singletonCImpl.provideJsonProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.messageSyncRepositoryProvider.get(), singletonCImpl.provideDatabaseProvider.get());

          case 24: // ru.welvetec.core.network.api.MessagesApi 
          return (T) NetworkModule_ProvideMessagesApiFactory.provideMessagesApi(singletonCImpl.provideRetrofitProvider.get());

          case 25: // ru.welvetec.core.data.MessageSyncRepository 
          // Uses the same MessagesApi (id 24) as MessageRepository and ChatDraftRepository.
          return (T) new MessageSyncRepository(singletonCImpl.provideMessagesApiProvider.get(), singletonCImpl.provideDatabaseProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.provideJsonProvider.get());

          case 26: // ru.welvetec.core.data.ChatDraftRepository 
          // Receives the application Context alongside MessagesApi, SessionRepository,
          // ConnectivityMonitor and the socket.
          return (T) new ChatDraftRepository(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideMessagesApiProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.connectivityMonitorProvider.get(), singletonCImpl.welveTecSocketProvider.get());

          case 27: // ru.welvetec.core.data.SettingsRepository 
          // Receives UsersApi, SessionRepository and the application Context.
          return (T) new SettingsRepository(singletonCImpl.provideUsersApiProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 28: // ru.welvetec.android.update.AppUpdater 
          return (T) new AppUpdater(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 29: // ru.welvetec.android.DevicePerformance 
          return (T) new DevicePerformance(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 30: // ru.welvetec.core.data.MediaRepository 
          // Building it requires MessageRepository, so the message stack is built first if nothing
          // has requested it yet.
          return (T) new MediaRepository(singletonCImpl.provideMediaApiProvider.get(), singletonCImpl.messageRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get());

          case 31: // ru.welvetec.core.network.api.MediaApi 
          return (T) NetworkModule_ProvideMediaApiFactory.provideMediaApi(singletonCImpl.provideRetrofitProvider.get());

          case 32: // ru.welvetec.core.data.DiscoveryRepository 
          return (T) new DiscoveryRepository(singletonCImpl.discoveryApiProvider.get(), singletonCImpl.provideChatsApiProvider.get(), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.connectivityMonitorProvider.get());

          case 33: // ru.welvetec.core.network.api.DiscoveryApi 
          return (T) DiscoveryModule_DiscoveryApiFactory.discoveryApi(singletonCImpl.provideRetrofitProvider.get());

          case 34: // ru.welvetec.core.data.MusicRepository 
          // Uses two APIs created from the main Retrofit, MusicApi (35) and MusicPlaybackApi (36),
          // plus the media API, MessageRepository and SessionRepository.
          return (T) new MusicRepository(singletonCImpl.provideMusicApiProvider.get(), singletonCImpl.provideMediaApiProvider.get(), singletonCImpl.messageRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.playbackApiProvider.get());

          case 35: // ru.welvetec.core.network.api.MusicApi 
          return (T) NetworkModule_ProvideMusicApiFactory.provideMusicApi(singletonCImpl.provideRetrofitProvider.get());

          case 36: // ru.welvetec.core.network.api.MusicPlaybackApi 
          return (T) MusicPlaybackModule_PlaybackApiFactory.playbackApi(singletonCImpl.provideRetrofitProvider.get());

          case 37: // ru.welvetec.core.network.api.StickersApi 
          return (T) NetworkModule_ProvideStickersApiFactory.provideStickersApi(singletonCImpl.provideRetrofitProvider.get());

          case 38: // ru.welvetec.android.ui.music.MusicController 
          // Receives the application Context and the shared SessionRepository.
          return (T) new MusicController(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.sessionRepositoryProvider.get());

          case 39: // ru.welvetec.android.ui.call.DirectCallSession 
          // Requests VoiceSession through voiceSessionProvider.get(), so building the first
          // DirectCallSession also builds VoiceSession, which keeps only the placeholder provider
          // for DirectCallSession.
          return (T) new DirectCallSession(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.welveTecSocketProvider.get(), singletonCImpl.voiceSessionProvider.get(), singletonCImpl.provideRetrofitProvider.get(), singletonCImpl.participantAudioPreferencesProvider.get(), singletonCImpl.communicationRoutingProvider.get());

          case 40: // ru.welvetec.android.ui.voice.VoiceSession 
          // Receives directCallSessionProvider itself rather than calling get(), which lets this
          // object be built while DirectCallSession is still being constructed.
          return (T) new VoiceSession(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.welveTecSocketProvider.get(), singletonCImpl.directCallSessionProvider, singletonCImpl.provideRetrofitProvider.get(), singletonCImpl.musicRepositoryProvider.get(), singletonCImpl.participantAudioPreferencesProvider.get(), singletonCImpl.communicationRoutingProvider.get());

          case 41: // ru.welvetec.android.ui.voice.ParticipantAudioPreferences 
          return (T) new ParticipantAudioPreferences(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 42: // ru.welvetec.android.ui.call.CommunicationRouting 
          return (T) new CommunicationRouting(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 43: // ru.welvetec.core.data.GroupRepository 
          // Combines ChatsApi, InvitesApi, ChatRepository, MessageRepository and
          // SessionRepository.
          return (T) new GroupRepository(singletonCImpl.provideChatsApiProvider.get(), singletonCImpl.provideInvitesApiProvider.get(), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.messageRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get());

          case 44: // ru.welvetec.core.network.api.InvitesApi 
          return (T) NetworkModule_ProvideInvitesApiFactory.provideInvitesApi(singletonCImpl.provideRetrofitProvider.get());

          case 45: // ru.welvetec.android.ui.music.MusicPlaylists 
          return (T) new MusicPlaylists(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.sessionRepositoryProvider.get());

          case 46: // ru.welvetec.android.ui.music.MusicSleepTimer 
          // Has no dependencies but is still cached, so every holder sees one timer.
          return (T) new MusicSleepTimer();

          // Reached only when an id outside 0 to 46 is used; the AssertionError carries the bad
          // id.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  // Collects the SavedStateHandleHolder needed for a retained-activity component; build() rejects
  // a missing holder.
  private static final class ActivityRetainedCBuilder implements WelveTecApp_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonCImpl singletonCImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      // A null holder fails immediately through checkNotNull.
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public WelveTecApp_HiltComponents.ActivityRetainedC build() {
      // Throws if savedStateHandleHolder was never called; otherwise gives a new retained
      // component linked to the shared application component.
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  // Component that lives across configuration changes of one activity; it caches only its
  // ActivityRetainedLifecycle and creates activity component builders.
  private static final class ActivityRetainedCImpl extends WelveTecApp_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    private Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      initialize(savedStateHandleHolderParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // Id 0 is the only binding here; wrapping it in DoubleCheck gives one lifecycle object per
      // retained component.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // A new builder per call, carrying both parents so the activity component can reach
      // singletons and the retained scope.
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      // Returns the same lifecycle on every call, created on the first one.
      return provideActivityRetainedLifecycleProvider.get();
    }

    /**
     * Same id-switch scheme as the application component, limited here to the single lifecycle
     * binding.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @Override
      @SuppressWarnings("unchecked")
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          // Creates a new lifecycle object; caching comes from the DoubleCheck wrapper applied in
          // initialize.
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  // Collects the Activity for an activity component; build() rejects a missing activity.
  private static final class ActivityCBuilder implements WelveTecApp_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public WelveTecApp_HiltComponents.ActivityC build() {
      // Throws if activity was never called.
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  // Per-activity component: it supplies the view-model factory inputs, creates fragment and view
  // builders, and injects MainActivity with shared instances. It caches nothing of its own.
  private static final class ActivityCImpl extends WelveTecApp_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl = this;

    private ActivityCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Passes the set of view model keys together with a new ViewModelCBuilder, so every view
      // model the factory asks for gets its own view-model component.
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      // Rebuilt on each call. The 15 keys are class names held as strings and matched by
      // LazyClassKeyMap on lookup; a duplicate key would make ImmutableMap build() throw. Any view
      // model added here also needs a matching entry in getHiltViewModelMap.
      return LazyClassKeyMap.<Boolean>of(ImmutableMap.<String, Boolean>builderWithExpectedSize(15).put(AuthViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AuthViewModel_HiltModules.KeyModule.provide()).put(ChatListViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ChatListViewModel_HiltModules.KeyModule.provide()).put(ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ChatViewModel_HiltModules.KeyModule.provide()).put(DirectCallViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DirectCallViewModel_HiltModules.KeyModule.provide()).put(FavouritesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, FavouritesViewModel_HiltModules.KeyModule.provide()).put(GroupCreateViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, GroupCreateViewModel_HiltModules.KeyModule.provide()).put(GroupViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, GroupViewModel_HiltModules.KeyModule.provide()).put(IncomingShareViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, IncomingShareViewModel_HiltModules.KeyModule.provide()).put(InviteViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, InviteViewModel_HiltModules.KeyModule.provide()).put(MusicViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, MusicViewModel_HiltModules.KeyModule.provide()).put(NotesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, NotesViewModel_HiltModules.KeyModule.provide()).put(ProfileViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ProfileViewModel_HiltModules.KeyModule.provide()).put(RootViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, RootViewModel_HiltModules.KeyModule.provide()).put(SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SettingsViewModel_HiltModules.KeyModule.provide()).put(VoiceViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, VoiceViewModel_HiltModules.KeyModule.provide()).build());
    }

    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      // Each call gives a new builder; the component it builds still needs a SavedStateHandle and
      // a ViewModelLifecycle.
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      // Hands this activity component to the fragment builder so fragments share its view-model
      // factory.
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      // Hands the three parents to a view builder; the view component adds no bindings.
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public void injectMainActivity(MainActivity mainActivity) {
      injectMainActivity2(mainActivity);
    }

    /**
     * All five members are application-wide instances, so MainActivity holds the same
     * MessageNotifications, SettingsRepository and SessionRepository as the rest of the app.
     */
    private MainActivity injectMainActivity2(MainActivity instance) {
      MainActivity_MembersInjector.injectMessageNotifications(instance, singletonCImpl.messageNotificationsProvider.get());
      MainActivity_MembersInjector.injectAppUpdater(instance, singletonCImpl.appUpdaterProvider.get());
      MainActivity_MembersInjector.injectDevicePerformance(instance, singletonCImpl.devicePerformanceProvider.get());
      MainActivity_MembersInjector.injectSettings(instance, singletonCImpl.settingsRepositoryProvider.get());
      MainActivity_MembersInjector.injectSession(instance, singletonCImpl.sessionRepositoryProvider.get());
      return instance;
    }
  }

  // Collects the Fragment for a fragment component; build() rejects a missing fragment.
  private static final class FragmentCBuilder implements WelveTecApp_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public WelveTecApp_HiltComponents.FragmentC build() {
      // Throws if fragment was never called.
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  // Per-fragment component that adds no bindings; it forwards view-model factory requests to its
  // activity and builds view components bound to a fragment.
  private static final class FragmentCImpl extends WelveTecApp_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl = this;

    private FragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Returns the activity's factory inputs, so fragments see exactly the same 15 view model
      // keys as their activity.
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      // Passes all four parents, including this fragment component, to the new builder.
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  // Collects the View for a view component attached to a fragment; build() rejects a missing view.
  private static final class ViewWithFragmentCBuilder implements WelveTecApp_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private View view;

    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public WelveTecApp_HiltComponents.ViewWithFragmentC build() {
      // Throws if view was never called.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  // Holds references to its four parents and offers no bindings of its own.
  private static final class ViewWithFragmentCImpl extends WelveTecApp_HiltComponents.ViewWithFragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    private ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;


    }
  }

  // Collects the View for a view component attached directly to an activity; build() rejects a
  // missing view.
  private static final class ViewCBuilder implements WelveTecApp_HiltComponents.ViewC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public WelveTecApp_HiltComponents.ViewC build() {
      // Throws if view was never called.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  // Holds references to its three parents and offers no bindings of its own.
  private static final class ViewCImpl extends WelveTecApp_HiltComponents.ViewC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final ViewCImpl viewCImpl = this;

    private ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }
  }

  // Both the SavedStateHandle and the ViewModelLifecycle must be supplied before build().
  private static final class ViewModelCBuilder implements WelveTecApp_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      // A null handle fails immediately through checkNotNull.
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      // A null lifecycle fails immediately through checkNotNull.
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public WelveTecApp_HiltComponents.ViewModelC build() {
      // Either missing input throws here, checked in the order handle first, then lifecycle.
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  // Per-view-model component that creates the 15 view models; every dependency comes from the
  // application component, so all view models share the same repositories and sessions.
  private static final class ViewModelCImpl extends WelveTecApp_HiltComponents.ViewModelC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    private Provider<AuthViewModel> authViewModelProvider;

    private Provider<ChatListViewModel> chatListViewModelProvider;

    private Provider<ChatViewModel> chatViewModelProvider;

    private Provider<DirectCallViewModel> directCallViewModelProvider;

    private Provider<FavouritesViewModel> favouritesViewModelProvider;

    private Provider<GroupCreateViewModel> groupCreateViewModelProvider;

    private Provider<GroupViewModel> groupViewModelProvider;

    private Provider<IncomingShareViewModel> incomingShareViewModelProvider;

    private Provider<InviteViewModel> inviteViewModelProvider;

    private Provider<MusicViewModel> musicViewModelProvider;

    private Provider<NotesViewModel> notesViewModelProvider;

    private Provider<ProfileViewModel> profileViewModelProvider;

    private Provider<RootViewModel> rootViewModelProvider;

    private Provider<SettingsViewModel> settingsViewModelProvider;

    private Provider<VoiceViewModel> voiceViewModelProvider;

    private ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;

      initialize(savedStateHandleParam, viewModelLifecycleParam);

    }

    /**
     * These providers are not wrapped in DoubleCheck, so each get() builds a new view model; this
     * component does nothing to keep one.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      this.authViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
      this.chatListViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
      this.chatViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
      this.directCallViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
      this.favouritesViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
      this.groupCreateViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
      this.groupViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 6);
      this.incomingShareViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 7);
      this.inviteViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 8);
      this.musicViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 9);
      this.notesViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 10);
      this.profileViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 11);
      this.rootViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 12);
      this.settingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 13);
      this.voiceViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 14);
    }

    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      // The same 15 class-name keys as getViewModelKeys, each mapped to its provider. The raw cast
      // lets the typed providers be stored under the map's value type Provider of ViewModel; a
      // duplicate key would make build() throw.
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(ImmutableMap.<String, javax.inject.Provider<ViewModel>>builderWithExpectedSize(15).put(AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) authViewModelProvider)).put(ChatListViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) chatListViewModelProvider)).put(ChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) chatViewModelProvider)).put(DirectCallViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) directCallViewModelProvider)).put(FavouritesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) favouritesViewModelProvider)).put(GroupCreateViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) groupCreateViewModelProvider)).put(GroupViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) groupViewModelProvider)).put(IncomingShareViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) incomingShareViewModelProvider)).put(InviteViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) inviteViewModelProvider)).put(MusicViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) musicViewModelProvider)).put(NotesViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) notesViewModelProvider)).put(ProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) profileViewModelProvider)).put(RootViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) rootViewModelProvider)).put(SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) settingsViewModelProvider)).put(VoiceViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ((Provider) voiceViewModelProvider)).build());
    }

    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      // Empty: none of these view models has a binding in the assisted map.
      return ImmutableMap.<Class<?>, Object>of();
    }

    /**
     * Id-switch provider for view models; ids 0 to 14 match the assignments in initialize.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          ViewModelCImpl viewModelCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      @Override
      @SuppressWarnings("unchecked")
      public T get() {
        // Builds a new view model on every call; each case pulls only shared singletons and the
        // application Context.
        switch (id) {
          case 0: // ru.welvetec.android.ui.auth.AuthViewModel 
          return (T) new AuthViewModel(singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.mediaRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 1: // ru.welvetec.android.ui.chats.ChatListViewModel 
          return (T) new ChatListViewModel(singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.realtimeCoordinatorProvider.get(), singletonCImpl.discoveryRepositoryProvider.get(), singletonCImpl.provideUsersApiProvider.get(), singletonCImpl.connectivityMonitorProvider.get(), singletonCImpl.chatDraftRepositoryProvider.get());

          case 2: // ru.welvetec.android.ui.chat.ChatViewModel 
          // Takes fourteen dependencies, including the same MessageNotifications instance used by
          // MainActivity and the notification receiver.
          return (T) new ChatViewModel(singletonCImpl.messageRepositoryProvider.get(), singletonCImpl.mediaRepositoryProvider.get(), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.realtimeCoordinatorProvider.get(), singletonCImpl.musicRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.provideStickersApiProvider.get(), singletonCImpl.musicControllerProvider.get(), singletonCImpl.connectivityMonitorProvider.get(), singletonCImpl.discoveryApiProvider.get(), singletonCImpl.provideUsersApiProvider.get(), singletonCImpl.messageNotificationsProvider.get(), singletonCImpl.chatDraftRepositoryProvider.get());

          case 3: // ru.welvetec.android.ui.call.DirectCallViewModel 
          // Uses the same cached DirectCallSession that DirectCallService receives, so screen and
          // service act on one session object.
          return (T) new DirectCallViewModel(singletonCImpl.directCallSessionProvider.get());

          case 4: // ru.welvetec.android.ui.favourites.FavouritesViewModel 
          return (T) new FavouritesViewModel(singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get());

          case 5: // ru.welvetec.android.ui.group.GroupCreateViewModel 
          return (T) new GroupCreateViewModel(singletonCImpl.groupRepositoryProvider.get(), singletonCImpl.provideUsersApiProvider.get(), singletonCImpl.sessionRepositoryProvider.get());

          case 6: // ru.welvetec.android.ui.group.GroupViewModel 
          return (T) new GroupViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.groupRepositoryProvider.get(), singletonCImpl.mediaRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.provideUsersApiProvider.get(), singletonCImpl.welveTecSocketProvider.get(), singletonCImpl.connectivityMonitorProvider.get());

          case 7: // ru.welvetec.android.ui.share.IncomingShareViewModel 
          return (T) new IncomingShareViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.messageRepositoryProvider.get(), singletonCImpl.mediaRepositoryProvider.get());

          case 8: // ru.welvetec.android.ui.group.InviteViewModel 
          return (T) new InviteViewModel(singletonCImpl.groupRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get());

          case 9: // ru.welvetec.android.ui.music.MusicViewModel 
          // Receives the shared MusicSleepTimer, the same instance MusicPlaybackService holds.
          return (T) new MusicViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.musicRepositoryProvider.get(), singletonCImpl.musicControllerProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.musicPlaylistsProvider.get(), singletonCImpl.musicSleepTimerProvider.get());

          case 10: // ru.welvetec.android.ui.notes.NotesViewModel 
          return (T) new NotesViewModel(singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.messageRepositoryProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.connectivityMonitorProvider.get());

          case 11: // ru.welvetec.android.ui.profile.ProfileViewModel 
          return (T) new ProfileViewModel(singletonCImpl.provideUsersApiProvider.get(), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.discoveryRepositoryProvider.get(), singletonCImpl.discoveryApiProvider.get(), singletonCImpl.chatRepositoryProvider.get(), singletonCImpl.connectivityMonitorProvider.get());

          case 12: // ru.welvetec.android.ui.RootViewModel 
          return (T) new RootViewModel(singletonCImpl.sessionRepositoryProvider.get());

          case 13: // ru.welvetec.android.ui.settings.SettingsViewModel 
          // Receives the main AuthApi and TokenDataStore directly, alongside SessionRepository,
          // SettingsRepository and MediaRepository.
          return (T) new SettingsViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.sessionRepositoryProvider.get(), singletonCImpl.settingsRepositoryProvider.get(), singletonCImpl.mediaRepositoryProvider.get(), singletonCImpl.provideAuthApiProvider.get(), singletonCImpl.tokenDataStoreProvider.get());

          case 14: // ru.welvetec.android.ui.voice.VoiceViewModel 
          // Uses the same cached VoiceSession as VoiceSessionService.
          return (T) new VoiceViewModel(singletonCImpl.voiceSessionProvider.get());

          // Reached only for an id outside 0 to 14.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  // Collects the Service for a service component; build() rejects a missing service.
  private static final class ServiceCBuilder implements WelveTecApp_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public WelveTecApp_HiltComponents.ServiceC build() {
      // Throws if service was never called.
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  // Per-service component that caches nothing; it only injects the three services with
  // application-wide instances.
  private static final class ServiceCImpl extends WelveTecApp_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    private ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;


    }

    @Override
    public void injectVoiceSessionService(VoiceSessionService voiceSessionService) {
      injectVoiceSessionService2(voiceSessionService);
    }

    @Override
    public void injectDirectCallService(DirectCallService directCallService) {
      injectDirectCallService2(directCallService);
    }

    @Override
    public void injectMusicPlaybackService(MusicPlaybackService musicPlaybackService) {
      injectMusicPlaybackService2(musicPlaybackService);
    }

    /**
     * The first DirectCallSession request builds VoiceSession as well, which in turn needs
     * MusicRepository and the socket.
     */
    private DirectCallService injectDirectCallService2(DirectCallService instance) {
      DirectCallService_MembersInjector.injectCall(instance, singletonCImpl.directCallSessionProvider.get());
      return instance;
    }

    /**
     * Injects three singletons; the sleep timer here is the same instance MusicViewModel receives.
     */
    private MusicPlaybackService injectMusicPlaybackService2(MusicPlaybackService instance) {
      MusicPlaybackService_MembersInjector.injectMusic(instance, singletonCImpl.musicRepositoryProvider.get());
      MusicPlaybackService_MembersInjector.injectAccounts(instance, singletonCImpl.sessionRepositoryProvider.get());
      MusicPlaybackService_MembersInjector.injectSleepTimer(instance, singletonCImpl.musicSleepTimerProvider.get());
      return instance;
    }

    /**
     * Receives the same VoiceSession that DirectCallSession and VoiceViewModel hold.
     */
    private VoiceSessionService injectVoiceSessionService2(VoiceSessionService instance) {
      VoiceSessionService_MembersInjector.injectVoice(instance, singletonCImpl.voiceSessionProvider.get());
      return instance;
    }
  }
}
