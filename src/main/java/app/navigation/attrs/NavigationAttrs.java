/*
 * Holds integer arrays together with index constants that give each entry's position in its own
 * array: the NavAction_ indices point into NavAction, the NavArgument_ indices into NavArgument,
 * and so on. The arrays and the NavAction, NavArgument and NavDeepLink indices are assigned in the
 * static block. The NavGraphNavigator and Navigator indices are compile-time constants.
 */
package app.navigation.attrs;

public final class NavigationAttrs
{
    public static final int[] NavAction;
    public static final int NavAction_android_id;
    public static final int NavAction_destination;
    public static final int NavAction_enterAnim;
    public static final int NavAction_exitAnim;
    public static final int NavAction_launchSingleTop;
    public static final int NavAction_popEnterAnim;
    public static final int NavAction_popExitAnim;
    public static final int NavAction_popUpTo;
    public static final int NavAction_popUpToInclusive;
    public static final int NavAction_popUpToSaveState;
    public static final int NavAction_restoreState;
    public static final int[] NavArgument;
    public static final int NavArgument_android_defaultValue;
    public static final int NavArgument_android_name;
    public static final int NavArgument_argType;
    public static final int NavArgument_nullable;
    public static final int[] NavDeepLink;
    public static final int NavDeepLink_action;
    public static final int NavDeepLink_android_autoVerify;
    public static final int NavDeepLink_mimeType;
    public static final int NavDeepLink_uri;
    /**
     * Set at its declaration, so the compiler inlines this value wherever it is read, unlike the
     * indices assigned in the static block.
     */
    public static final int NavGraphNavigator_startDestination = 0;
    public static final int[] NavGraphNavigator;
    public static final int Navigator_android_id = 1;
    public static final int Navigator_android_label = 0;
    public static final int Navigator_route = 2;
    public static final int[] Navigator;

    static {
        NavAction_android_id = 0;
        NavAction_destination = 1;
        NavAction_enterAnim = 2;
        NavAction_exitAnim = 3;
        NavAction_launchSingleTop = 4;
        NavAction_popEnterAnim = 5;
        NavAction_popExitAnim = 6;
        NavAction_popUpTo = 7;
        NavAction_popUpToInclusive = 8;
        NavAction_popUpToSaveState = 9;
        NavAction_restoreState = 10;
        // Index order needn't follow field order: android_name is 0 and defaultValue is 1, so
        // NavArgument[NavArgument_android_defaultValue] reads the second entry.
        NavArgument_android_defaultValue = 1;
        NavArgument_android_name = 0;
        NavArgument_argType = 2;
        NavArgument_nullable = 3;
        NavDeepLink_action = 1;
        NavDeepLink_mimeType = 2;
        NavDeepLink_uri = 3;
        NavDeepLink_android_autoVerify = 0;
        NavAction = new int[] { 16842960, 2130903410, 2130903463, 2130903474, 2130903658, 2130903950, 2130903951, 2130903952, 2130903953, 2130903954, 2130903989 };
        NavArgument = new int[] { 16842755, 16843245, 2130903103, 2130903908 };
        NavDeepLink = new int[] { 16844014, 2130903042, 2130903839, 2130904289 };
        NavGraphNavigator = new int[] { 2130904074 };
        // Navigator_android_id is 1 while NavAction_android_id is 0, yet both positions hold the
        // same value, so each index is meaningful only with its own array.
        Navigator = new int[] { 16842753, 16842960, 2130903995 };
    }
}
