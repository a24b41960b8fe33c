package tv.wizzard.podcastapp.MainViews;

/**
 * The settings page for apps with premium content: the ACCOUNTS section with the premium sign-in
 * row is built from the start. SettingsFragment re-checks it against the login and premium state
 * whenever the page resumes or is shown again.
 */
public class PremiumSettingsFragment extends SettingsFragment {

    public PremiumSettingsFragment() {
        includePremium = true;
    }
}
