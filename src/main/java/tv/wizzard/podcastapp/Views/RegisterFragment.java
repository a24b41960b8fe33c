/*
 * Shows a registration form, checks its fields locally, and registers the entered email and
 * password off the main thread. A click on the register button runs fieldsValid, which broadcasts
 * any problems as a system message. If every field passes, a working dialog tagged "Dialog" is
 * shown and a RegisterTask is started. The task's onPostExecute stores the email through
 * LoginFragment and then calls back into this fragment, which sends a second registration call
 * carrying the destination id, broadcasts the outcome and closes the dialog.
 */
package tv.wizzard.podcastapp.Views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.WebTextView;
import tv.wizzard.podcastapp.Widgets.WorkingDialogFragment;

public class RegisterFragment extends LibsynFragment
{
    /**
     * Argument key for the destination id. onCreateView reads it with getLong, so the fragment
     * should be created through newInstance or given this same key.
     */
    public final static String REGISTER_FRAGMENT_DESTID = "tv.wizzard.podcastapp.register_fragment_destid";

    private TextView mEmailTextView;
    private TextView mPasswordTextView;
    private TextView mPasswordConfirm;
    private CheckBox mConfirmTOS;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes, and the view fields are
        // reassigned each time onCreateView runs.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.register, parent, false);
        WebTextView terms = (WebTextView) v.findViewById(R.id.terms_description);
        // Set as HTML so the agreement line shows a link to the terms page; the checkbox below
        // must be ticked for fieldsValid to pass.
        terms.setHTMLText("By clicking this box, I agree to the <a " +
                          "href=\"https://ssl-static.libsyn.com/p/assets/tos/tos-mylibsyn.html\">" +
                          "MyLibsyn Terms and Conditions</a>");

        mEmailTextView = (TextView)v.findViewById(R.id.email);
        mPasswordTextView = (TextView)v.findViewById(R.id.password);
        mPasswordConfirm = (TextView)v.findViewById(R.id.passwordConfirm);
        mConfirmTOS = (CheckBox)v.findViewById(R.id.myibsyn_agree);

        // Kept as a final local so the completion callback, which runs after the background task
        // ends, can still send it.
        final long destId = getArguments().getLong(REGISTER_FRAGMENT_DESTID);
        Button registerButton = (Button)v.findViewById(R.id.register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fieldsValid()) {
                    final String email = mEmailTextView.getText().toString();
                    String password = mPasswordTextView.getText().toString();
                    FragmentManager fm = getFragmentManager();
                    WorkingDialogFragment dialog = new WorkingDialogFragment();
                    // The tag "Dialog" is how the completion callback finds this dialog again to
                    // dismiss it.
                    dialog.show(fm, "Dialog");
                    new RegisterTask(new RegisterTask.RegisterTaskCompleteCallback() {
                        @Override
                        public void registerComplete(boolean success, String errorMsg) {
                            if (success) {
                                // Send registration to backend
                                new MobileBackend().sendRegistration(LoginFragment.getLoginEmail(), destId + "");
                                Bundle args = new Bundle();
                                LibsynBroadcast bcastMgr = new LibsynBroadcast(getActivity());
                                args.putString("title", "Registration Complete");
                                String msg = "Please check " + email + " for registration email.";
                                args.putString("message", msg);
                                // Only the success message is marked for automatic dismissal; the
                                // failure message carries the server's error text without it.
                                args.putBoolean("autoDismiss", true);
                                bcastMgr.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", args);
                            } else {
                                Bundle args = new Bundle();
                                LibsynBroadcast bcastMgr = new LibsynBroadcast(getActivity());
                                args.putString("title", "Invalid Registration");
                                args.putString("message", errorMsg);
                                bcastMgr.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", args);
                            }
                            // Looked up by tag through the fragment manager instead of being
                            // captured; nothing is dismissed when no fragment has that tag.
                            WorkingDialogFragment dialog = (WorkingDialogFragment)
                                    getFragmentManager().findFragmentByTag("Dialog");
                            if (dialog != null) {
                                dialog.getDialog().dismiss();
                            }
                        }
                    }).execute(email, password);
                }
            }
        });

        return v;
    }

    /**
     * Stores destId in the arguments, but returns null instead of a fragment when destId is 0, so
     * callers must handle a null result.
     */
    public static Fragment newInstance(Long destId) {
        Bundle args = new Bundle();
        args.putLong(REGISTER_FRAGMENT_DESTID, destId);
        if (destId == 0)
            return null;
        Fragment fragment = new RegisterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Collects every failing rule, each on its own line, instead of stopping at the first. For
     * example, an empty email adds both "Email Address is blank" and "Invalid email", since it has
     * no '.' or '@'. Returns true only when nothing was collected; otherwise all the text goes out
     * as one "Error" system message and false is returned.
     */
    private boolean fieldsValid() {
        String password = mPasswordTextView.getText().toString();
        String email = mEmailTextView.getText().toString();
        String confirmation = "";

        if (mEmailTextView.getText().toString().length() == 0)
            confirmation += "Email Address is blank\n";
        if (!password.equals(mPasswordConfirm.getText().toString()))
            confirmation += "Passwords do not match\n";
        if (password.length() < 6)
            confirmation += "Password must be at least 6 characters\n";
        if (StringHasCharacter(password, ' '))
            confirmation += "Password cannot contain spaces\n";
        if (StringHasCharacter(password, '\\'))
            confirmation += "Password cannot contain backslashes\n";
        if (StringHasCharacter(password, '/'))
            confirmation += "Password cannot contain slashes\n";
        // Only requires a '.' and an '@' somewhere in the address, in any order, so both "a.b@c"
        // and ".@" pass.
        if (!StringHasCharacter(email, '.') || !StringHasCharacter(email, '@'))
            confirmation += "Invalid email\n";
        if (!mConfirmTOS.isChecked())
            confirmation += "Terms of Service must be acknowledged\n";
        if (!Utils.empty(confirmation)) {
            Bundle args = new Bundle();
            args.putString("title", "Error");
            args.putString("message", confirmation);
            LibsynBroadcast bcastMgr = new LibsynBroadcast(LibsynApp.getContext());
            bcastMgr.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", args);
            return false;
        }
        return true;
    }
    private boolean StringHasCharacter(String s, char c)
    {
        return (s.indexOf(c) != -1);
    }


    /**
     * A static nested class, so it holds no reference to the fragment except through the callback
     * it is given.
     */
    private static class RegisterTask extends AsyncTask<String, Void, MobileBackend>
    {
        public interface RegisterTaskCompleteCallback
        {
            void registerComplete(boolean success, String errorMsg);
        }
        private RegisterTaskCompleteCallback mTaskCompleteCallback;

        public RegisterTask(RegisterTaskCompleteCallback callback)
        {
            mTaskCompleteCallback = callback;
        }

        @Override
        protected MobileBackend doInBackground(String... params)
        {
            // Expects exactly the email and the password, in that order, as execute passes them.
            if (params.length != 2)
                return null;

            MobileBackend mb = new MobileBackend();
            String email = params[0];
            String password = params[1];
            mb.doRegistration(email, password);
            // The email is kept on the backend object so onPostExecute, which runs on the main
            // thread, can read it back.
            mb.setUserObject(email);
            return mb;
        }

        @Override
        protected void onPostExecute(MobileBackend mobileBackend)
        {
            // Success only when the response's "success" value is exactly the string "1". Any
            // other value counts as failure, and the "error" value is handed to the callback.
            boolean success = (mobileBackend.getStringForKey("success").equals("1"));
            String email = (String) mobileBackend.getUserObject();
            if (!Utils.empty(email))
                LoginFragment.updateLoginEmail(email);

            if (mTaskCompleteCallback != null)
            {
                String errorMsg = mobileBackend.getStringForKey("error");
                mTaskCompleteCallback.registerComplete(success, errorMsg);
            }
        }
    }
}
