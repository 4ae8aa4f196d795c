package app.core.ui;

/**
 * Marks a fragment that hosts the module screens as its children (ForumRootFragment,
 * ForumTopicContainerFragment).
 */
public interface TopicHostFragment {
}
