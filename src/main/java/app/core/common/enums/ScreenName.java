/*
 * An enum of screen names holding a single constant, FeedArticleView.
 */
package app.core.common.enums;

public enum ScreenName {
    FeedArticleView
}
