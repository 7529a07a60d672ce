package ads;

/**
 * Facebook Audience Network placement ids. Placeholders: this app has no ad account.
 */
public class FacebookAdIds {
    public static final String bannerId = "0";
    public static final String interstitialPlacementId = "0";
}
