/*
 * Builds a GroupCreateViewModel from three providers: the group repository, the users API and the
 * session repository. The providers are only stored at construction and create(). Each get() call
 * reads all three in that order and passes the results to newInstance, so every call yields a new
 * view model.
 */
package ru.welvetec.android.ui.group;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.welvetec.core.data.GroupRepository;
import ru.welvetec.core.data.SessionRepository;
import ru.welvetec.core.network.api.UsersApi;

public final class GroupCreateViewModel_Factory implements Factory<GroupCreateViewModel> {
  private final Provider<GroupRepository> groupsProvider;

  private final Provider<UsersApi> usersApiProvider;

  private final Provider<SessionRepository> sessionProvider;

  public GroupCreateViewModel_Factory(Provider<GroupRepository> groupsProvider,
      Provider<UsersApi> usersApiProvider, Provider<SessionRepository> sessionProvider) {
    this.groupsProvider = groupsProvider;
    this.usersApiProvider = usersApiProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public GroupCreateViewModel get() {
    // Resolution order follows the parameter list, so the users API is not requested if the groups
    // provider throws.
    return newInstance(groupsProvider.get(), usersApiProvider.get(), sessionProvider.get());
  }

  public static GroupCreateViewModel_Factory create(Provider<GroupRepository> groupsProvider,
      Provider<UsersApi> usersApiProvider, Provider<SessionRepository> sessionProvider) {
    return new GroupCreateViewModel_Factory(groupsProvider, usersApiProvider, sessionProvider);
  }

  /**
   * Lets callers that already hold the three dependencies build the view model without going
   * through providers.
   */
  public static GroupCreateViewModel newInstance(GroupRepository groups, UsersApi usersApi,
      SessionRepository session) {
    return new GroupCreateViewModel(groups, usersApi, session);
  }
}
