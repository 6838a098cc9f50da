/*
 * Declares the app's Dagger component tree on top of Hilt's standard component interfaces.
 * SingletonC is the root, a @Singleton @Component holding ApplicationContextModule and the five
 * core modules it lists. Each nested builder module names one subcomponent and binds its Builder
 * to Hilt's builder type, and the component that installs that module becomes its parent. The tree
 * runs SingletonC to ServiceC and ActivityRetainedC, ActivityRetainedC to ActivityC and
 * ViewModelC, ActivityC to FragmentC and ViewC, and FragmentC to ViewWithFragmentC. The
 * entry-point interfaces a component implements let Hilt's managers reach a child builder or an
 * injector.
 */
package ru.welvetec.android;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

import ru.welvetec.android.notifications.MessageNotificationReceiver_GeneratedInjector;
import ru.welvetec.android.ui.RootViewModel_HiltModules;
import ru.welvetec.android.ui.auth.AuthViewModel_HiltModules;
import ru.welvetec.android.ui.call.DirectCallService_GeneratedInjector;
import ru.welvetec.android.ui.call.DirectCallViewModel_HiltModules;
import ru.welvetec.android.ui.chat.ChatViewModel_HiltModules;
import ru.welvetec.android.ui.chats.ChatListViewModel_HiltModules;
import ru.welvetec.android.ui.favourites.FavouritesViewModel_HiltModules;
import ru.welvetec.android.ui.group.GroupCreateViewModel_HiltModules;
import ru.welvetec.android.ui.group.GroupViewModel_HiltModules;
import ru.welvetec.android.ui.group.InviteViewModel_HiltModules;
import ru.welvetec.android.ui.music.MusicPlaybackService_GeneratedInjector;
import ru.welvetec.android.ui.music.MusicViewModel_HiltModules;
import ru.welvetec.android.ui.notes.NotesViewModel_HiltModules;
import ru.welvetec.android.ui.profile.ProfileViewModel_HiltModules;
import ru.welvetec.android.ui.settings.SettingsViewModel_HiltModules;
import ru.welvetec.android.ui.share.IncomingShareViewModel_HiltModules;
import ru.welvetec.android.ui.voice.VoiceSessionService_GeneratedInjector;
import ru.welvetec.android.ui.voice.VoiceViewModel_HiltModules;
import ru.welvetec.core.database.DatabaseModule;
import ru.welvetec.core.datastore.DataStoreModule;
import ru.welvetec.core.network.api.MusicPlaybackModule;
import ru.welvetec.core.network.di.DiscoveryModule;
import ru.welvetec.core.network.di.NetworkModule;

public final class WelveTecApp_HiltComponents {
  /**
   * Serves only as a namespace for the nested types; the private constructor keeps it from being
   * instantiated.
   */
  private WelveTecApp_HiltComponents() {
  }

  /**
   * A Dagger subcomponent that implements {@link dagger.hilt.android.components.ServiceComponent}.
   */
  @Subcomponent
  public abstract static class ServiceC implements DirectCallService_GeneratedInjector,
      MusicPlaybackService_GeneratedInjector, VoiceSessionService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    /**
     * ServiceC takes on the injector methods of the three service injector interfaces it extends.
     * Its builder adds nothing beyond ServiceComponentBuilder, and SingletonC exposes it through
     * ServiceComponentBuilderEntryPoint.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Listing ServiceC under subcomponents makes it a child of the component that installs this
   * module, which is SingletonC, so services can use every binding available from the root.
   */
  @dagger.Module(
      subcomponents = {
          ServiceC.class
      }
  )
  interface ServiceCBuilderModule {
    // An abstract @Binds method has no body: Dagger answers requests for ServiceComponentBuilder
    // with the ServiceC.Builder binding. The same pattern repeats in each builder module below.
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder componentBuilder);
  }

  /**
   * Installed in ActivityRetainedC, so each ViewModelC is created under an activity-retained
   * component rather than under an activity.
   */
  @dagger.Module(
      subcomponents = {
          ViewModelC.class
      }
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder componentBuilder);
  }

  /**
   * Also installed in ActivityRetainedC, which makes ActivityC a sibling of ViewModelC, not its
   * parent.
   */
  @dagger.Module(
      subcomponents = {
          ActivityC.class
      }
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder componentBuilder);
  }

  /**
   * Installed in ActivityC, so plain view components sit directly under the activity.
   */
  @dagger.Module(
      subcomponents = {
          ViewC.class
      }
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder componentBuilder);
  }

  /**
   * Installed in SingletonC; together with ServiceCBuilderModule, it defines the root's two direct
   * children.
   */
  @dagger.Module(
      subcomponents = {
          ActivityRetainedC.class
      }
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder componentBuilder);
  }

  /**
   * Installed in ActivityC, which places fragments under the activity alongside ViewC.
   */
  @dagger.Module(
      subcomponents = {
          FragmentC.class
      }
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder componentBuilder);
  }

  /**
   * Installed in FragmentC, so ViewWithFragmentC sits under a fragment and can see fragment
   * bindings that ViewC cannot.
   */
  @dagger.Module(
      subcomponents = {
          ViewWithFragmentC.class
      }
  )
  interface ViewWithFragmentCBuilderModule {
    // Code holding a FragmentC reaches this builder through
    // ViewWithFragmentComponentBuilderEntryPoint, which FragmentC implements.
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder componentBuilder);
  }

  /**
   * The root component that implements {@link dagger.hilt.components.SingletonComponent}.
   */
  @Component(
      modules = {
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          ServiceCBuilderModule.class,
          ActivityRetainedCBuilderModule.class,
          ApplicationContextModule.class,
          DataStoreModule.class, DatabaseModule.class, DiscoveryModule.class, NetworkModule.class, MusicPlaybackModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements WelveTecApp_GeneratedInjector,
      MessageNotificationReceiver_GeneratedInjector,
      SingletonComponent,
      GeneratedComponent,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint {
  }

  /**
   * A Dagger subcomponent that implements {@link dagger.hilt.android.components.ViewModelComponent}.
   */
  @Subcomponent(
      modules = {
          AuthViewModel_HiltModules.BindsModule.class, ChatListViewModel_HiltModules.BindsModule.class, ChatViewModel_HiltModules.BindsModule.class, DirectCallViewModel_HiltModules.BindsModule.class, FavouritesViewModel_HiltModules.BindsModule.class, GroupCreateViewModel_HiltModules.BindsModule.class, GroupViewModel_HiltModules.BindsModule.class, HiltWrapper_HiltViewModelFactory_ViewModelModule.class, IncomingShareViewModel_HiltModules.BindsModule.class, InviteViewModel_HiltModules.BindsModule.class, MusicViewModel_HiltModules.BindsModule.class, NotesViewModel_HiltModules.BindsModule.class, ProfileViewModel_HiltModules.BindsModule.class, RootViewModel_HiltModules.BindsModule.class, SettingsViewModel_HiltModules.BindsModule.class, VoiceViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    // ViewModelC installs one BindsModule per view model plus the HiltViewModelFactory module,
    // while ActivityRetainedC installs the matching KeyModules. Both lists name the same fifteen
    // view models. ViewModelFactoriesEntryPoint exposes ViewModelC's bindings to
    // HiltViewModelFactory.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * A Dagger subcomponent that implements {@link dagger.hilt.android.components.ViewComponent}.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    /**
     * ViewC installs no modules, so it offers only what it inherits from ActivityC and the
     * components above it.
     */
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * A Dagger subcomponent that implements {@link dagger.hilt.android.components.FragmentComponent}.
   */
  @Subcomponent(
      modules = {
          ViewWithFragmentCBuilderModule.class
      }
  )
  public abstract static class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    // FragmentC implements FragmentEntryPoint, which supplies default view model factories in
    // fragments, and the builder entry point that hands out ViewWithFragmentC.Builder.
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * A Dagger subcomponent that implements {@link dagger.hilt.android.components.ViewWithFragmentComponent}.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    /**
     * ViewWithFragmentC is a leaf: it installs no modules and no child builder module, so no
     * component is built below it.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * A Dagger subcomponent that implements {@link dagger.hilt.android.components.ActivityComponent}.
   */
  @Subcomponent(
      modules = {
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class,
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      GeneratedComponent,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint {
    // ActivityC is the only component here that extends MainActivity_GeneratedInjector, so
    // MainActivity is injected from it using bindings from ActivityRetainedC and SingletonC. Its
    // two builder entry points hand out the FragmentC and ViewC builders.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * A Dagger subcomponent that implements {@link dagger.hilt.android.components.ActivityRetainedComponent}.
   */
  @Subcomponent(
      modules = {
          ActivityCBuilderModule.class,
          ChatViewModel_HiltModules.KeyModule.class, HiltWrapper_SavedStateHandleModule.class, AuthViewModel_HiltModules.KeyModule.class, ChatListViewModel_HiltModules.KeyModule.class, DirectCallViewModel_HiltModules.KeyModule.class, FavouritesViewModel_HiltModules.KeyModule.class, GroupCreateViewModel_HiltModules.KeyModule.class, GroupViewModel_HiltModules.KeyModule.class, HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class, InviteViewModel_HiltModules.KeyModule.class, ViewModelCBuilderModule.class, MusicViewModel_HiltModules.KeyModule.class, NotesViewModel_HiltModules.KeyModule.class, ProfileViewModel_HiltModules.KeyModule.class, RootViewModel_HiltModules.KeyModule.class, SettingsViewModel_HiltModules.KeyModule.class, VoiceViewModel_HiltModules.KeyModule.class, IncomingShareViewModel_HiltModules.KeyModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
    // ActivityRetainedC installs the SavedStateHandle and retained-lifecycle wrapper modules
    // alongside the view model KeyModules. SingletonC reaches this builder through the
    // ActivityRetainedComponentBuilderEntryPoint it implements.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }
}
