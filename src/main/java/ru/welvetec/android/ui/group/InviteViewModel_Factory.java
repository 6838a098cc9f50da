/*
 * Builds an InviteViewModel from a group repository provider and a session repository provider.
 * Both are stored at construction, and each get() call resolves them, groups first, and passes
 * them to newInstance, so a new view model is returned every time.
 */
package ru.welvetec.android.ui.group;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.welvetec.core.data.GroupRepository;
import ru.welvetec.core.data.SessionRepository;

public final class InviteViewModel_Factory implements Factory<InviteViewModel> {
  private final Provider<GroupRepository> groupsProvider;

  private final Provider<SessionRepository> sessionProvider;

  public InviteViewModel_Factory(Provider<GroupRepository> groupsProvider,
      Provider<SessionRepository> sessionProvider) {
    this.groupsProvider = groupsProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public InviteViewModel get() {
    return newInstance(groupsProvider.get(), sessionProvider.get());
  }

  public static InviteViewModel_Factory create(Provider<GroupRepository> groupsProvider,
      Provider<SessionRepository> sessionProvider) {
    return new InviteViewModel_Factory(groupsProvider, sessionProvider);
  }

  /**
   * Lets callers that already hold both repositories build the view model without providers.
   */
  public static InviteViewModel newInstance(GroupRepository groups, SessionRepository session) {
    return new InviteViewModel(groups, session);
  }
}
