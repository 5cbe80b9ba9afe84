/*
 * A confirm-deletion dialog drawn from its own layout rather than an AlertDialog. The caller fills
 * the header, the message and, optionally, the result code through the setters before showing it.
 * onSaveInstanceState and onCreate carry those three values across re-creation of the fragment.
 * Cancel only dismisses, while OK dismisses and then reports RESULT_OK with that code to the
 * parent fragment.
 */
package ru.garnetix.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import ru.garnetix.R;

/**
 * Asks to confirm a deletion. On confirm the fragment that showed it (through its child fragment
 * manager) gets onActivityResult with 777, or with the custom code when one was set.
 * Java, because callers use both setHeader(..) and header = ...
 */
public class DeleteDialog extends AppCompatDialogFragment {

    public static final int DELETE_CODE = 777;

    private String header;
    private String message;
    /**
     * Defaults to DELETE_CODE, so a caller that never calls setCustomCode gets 777. A parent that
     * shows several delete dialogs tells them apart only by this code.
     */
    private int customCode = DELETE_CODE;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCustomCode() {
        return customCode;
    }

    public void setCustomCode(int customCode) {
        this.customCode = customCode;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is null on first creation, when the setter values are already in the fields. After
        // re-creation the fields start at null and are read back under the keys written in
        // onSaveInstanceState, with 777 when the code key is missing.
        if (savedInstanceState != null) {
            header = savedInstanceState.getString("header");
            message = savedInstanceState.getString("message");
            customCode = savedInstanceState.getInt("custom_code", DELETE_CODE);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("header", header);
        outState.putString("message", message);
        outState.putInt("custom_code", customCode);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_delete, container, false);
        ((TextView) view.findViewById(R.id.header)).setText(header);
        ((TextView) view.findViewById(R.id.message)).setText(message);
        view.findViewById(R.id.cancel_button).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.ok_button).setOnClickListener(v -> {
            // Read before dismiss(). A dialog shown from an activity has no parent, and then OK
            // just closes it.
            Fragment target = getParentFragment();
            dismiss();
            if (target != null) {
                target.onActivityResult(customCode, Activity.RESULT_OK, null);
            }
        });
        return view;
    }
}
