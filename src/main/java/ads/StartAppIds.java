package ads;

/**
 * StartApp application id. A placeholder: this app has no ad account.
 */
public class StartAppIds {
    public static final String appId = "0";
}
