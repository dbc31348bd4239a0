/*
 * Asks the user for a private password, sends it to the server with a PostCommandTask, and reports
 * a successful check to the hosting activity. A tap on OK and the keyboard's Done action both go
 * through try_verify_code. That method either shakes an empty field, or shows the progress views,
 * disables OK and starts the task with this fragment as its listener. The answer arrives in
 * onPostActionComplete, which re-enables OK and, on success, passes the returned code to the
 * Callbacks the activity supplied in onAttach. Between onDetach and the next onAttach the
 * callbacks are a no-op object, so a late answer is not delivered to any activity.
 */
package com.talvavo.apps.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.talvavo.app.R;
import com.talvavo.apps.util.HelpUtils;
import com.talvavo.apps.util.PostCommandTask;
import com.talvavo.apps.util.TemplateUtils;
import com.talvavo.apps.util.Utils;

public class PrivatePasswordFragment extends SherlockFragment implements
        TextView.OnEditorActionListener,
        PostCommandTask.OnPostActionCompleteListener {

    /**
     * Taken in onCreateView and handed to each PostCommandTask this fragment starts.
     */
    private FragmentManager fm;
    private EditText mEditText;
    /**
     * The application context is kept, not the activity; it loads the shake animation and is given
     * to the task.
     */
    private Context context;
    private TextView status;
    private View progressbar;
    private Button btnOk;
    /**
     * Outer progress container: unlike progressbar it stays visible after a success and is hidden
     * again only on failure.
     */
    private View progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HelpUtils.trackView("Password");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fm = getFragmentManager();
        context = getActivity().getApplicationContext();
        View view = inflater.inflate(R.layout.fragment_edit_text_verify, container, false);
        TextView lblYourName = (TextView) view.findViewById(R.id.lbl_your_name);
        lblYourName.setText(R.string.input_private_password);
        mEditText = (EditText) view.findViewById(R.id.txt_your_name);
        TextView tvResend = (TextView) view.findViewById(R.id.tvResendCode);
        // The layout also serves code verification; a password has no code to resend, so the link
        // is removed along with its space.
        tvResend.setVisibility(View.GONE);
        btnOk = (Button) view.findViewById(R.id.btnOk);
        mEditText.requestFocus();
        mEditText.setOnEditorActionListener(this);
        // This listener needs no pending check of its own: a disabled Button gets no clicks, so it
        // only fires while no request is running.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try_verify_code(mEditText.getText().toString());
            }
        });
        status = (TextView) view.findViewById(R.id.status);
        progressbar = view.findViewById(R.id.progressbar);
        progress = view.findViewById(R.id.progress);
        progress.setVisibility(View.GONE);
        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action is consumed. Other actions return false so their default handling
        // still runs. Like OK, Done sends nothing while a request is pending.
        boolean handled = false;
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            if (btnOk.isEnabled()) {
                try_verify_code(mEditText.getText().toString());
            }
            handled = true;
        }
        return handled;
    }

    /**
     * The emptiness test reads the field again and trims it, so input of only spaces shakes the
     * field instead of being sent.
     */
    private void try_verify_code(String trim) {
        if (mEditText.getText().toString().trim().length() == 0) {
            mEditText.requestFocus();
            Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
            mEditText.startAnimation(shake);
        } else {
            progress.setVisibility(View.VISIBLE);
            progressbar.setVisibility(View.VISIBLE);
            status.setText(R.string.wait_verify);
            // Disabling OK is the pending-request guard: the click path and onEditorAction both
            // depend on it, and onPostActionComplete is the only place that enables it again.
            btnOk.setEnabled(false);
            // The request carries the app id and the typed text; its outcome comes back through
            // onPostActionComplete because this fragment is passed as the listener.
            Utils.executeAsyncTask(
                    new PostCommandTask(context, fm, PrivatePasswordFragment.this, false)
                            .privateCode(TemplateUtils.getAppId(context), trim),
                    (Void) null);
        }
    }

    /**
     * The Bundle is stored with setArguments so the framework can recreate the fragment with it;
     * no method here reads it back.
     */
    public static PrivatePasswordFragment newInstance(Bundle data) {
        PrivatePasswordFragment f = new PrivatePasswordFragment();
        f.setArguments(data);
        return f;
    }

    /**
     * On success the code is read from the result Bundle under the private-code key and given to
     * the activity. On failure both progress views are hidden and the field shakes, keeping the
     * typed text for another try, while the status line still shows the waiting text.
     */
    @Override
    public void onPostActionComplete(boolean wasSuccessfull, Bundle mArgs) {
        progressbar.setVisibility(View.GONE);
        btnOk.setEnabled(true);
        if (wasSuccessfull) {
            status.setText(R.string.verify_success);
            mCallbacks.onPasswordVerified(mArgs.getString("com.talvavo.mapp.shop.PRIVATE_CODE"));
        } else {
            progress.setVisibility(View.GONE);
            Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
            mEditText.startAnimation(shake);
        }
    }

    /**
     * No-op implementation used while detached, so onPostActionComplete can call mCallbacks
     * without a null check.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public boolean onPasswordVerified(String cid) {
            return true;
        }
    };

    private Callbacks mCallbacks = sDummyCallbacks;

    public interface Callbacks {
        public boolean onPasswordVerified(String cid);
    }

    /**
     * Fails at attach time when the host does not implement Callbacks, rather than later, when a
     * successful verification would first need it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;
    }

}
