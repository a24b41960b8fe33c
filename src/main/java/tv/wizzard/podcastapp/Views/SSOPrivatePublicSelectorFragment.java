package tv.wizzard.podcastapp.Views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.R;

/**
 * Asks a private app with public access whether to sign in for private content or to continue
 * with public content only. The choice goes back to LoginActivity as RESULT_OK with the
 * "skipClicked" extra; leaving with back gives RESULT_CANCELED.
 */
public class SSOPrivatePublicSelectorFragment extends LibsynFragment {
    private static final String TAG = "SSOPrivatePublicSelectorFragment";

    public static SSOPrivatePublicSelectorFragment newInstance() {
        return new SSOPrivatePublicSelectorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sso_private_public_selector, container, false);

        Button privateButton = (Button) v.findViewById(R.id.ssoPrivateButton);
        privateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithChoice(false);
            }
        });

        Button publicButton = (Button) v.findViewById(R.id.ssoPublicButton);
        publicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithChoice(true);
            }
        });

        return v;
    }

    private void finishWithChoice(boolean skipClicked) {
        Intent data = new Intent();
        data.putExtra("skipClicked", skipClicked);
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }
}
