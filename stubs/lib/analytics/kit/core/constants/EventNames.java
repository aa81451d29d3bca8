package lib.analytics.kit.core.constants;

/**
 * A stand-in for the HMS Analytics kit's event names: the kit's own events, which the app may not
 * send itself.
 */
public class EventNames {
    public static final String[] RESERVED_EVENTS = {
            "$AppFirstOpen", "$StopAnalyticsCollection", "$UpdateApp", "$LaunchApp",
            "$EnterScreen", "$ExitScreen", "$ApiCall"
    };
}
