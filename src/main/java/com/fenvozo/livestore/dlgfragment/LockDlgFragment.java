package com.fenvozo.livestore.dlgfragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cytevan.supreme.DialogStyle;
import com.fenvozo.livestore.helper.GetSharedInfo;

/**
 * PIN entry for locked and adult channels and categories. The entry is checked against the parent
 * PIN given to newInstance: an empty entry reports OnPutPinCode, a wrong one OnPinIncorrect (the
 * field is cleared and the dialog stays open) and the right one closes the dialog and reports
 * OnPinCorrect. Cancel closes it without an event.
 */
public class LockDlgFragment extends DialogFragment {
    private static final String PARENT_PIN = "parent_pin";

    /** The three outcomes of a PIN entry. */
    public interface OnPinEventListener {
        void OnPinCorrect();

        void OnPinIncorrect();

        void OnPutPinCode();
    }

    private OnPinEventListener onPinEventListener;
    private EditText et_pin;

    public static LockDlgFragment newInstance(String parentPin) {
        LockDlgFragment fragment = new LockDlgFragment();
        Bundle args = new Bundle();
        args.putString(PARENT_PIN, parentPin);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnPinEventListener(OnPinEventListener onPinEventListener) {
        this.onPinEventListener = onPinEventListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        et_pin = new EditText(requireContext());
        et_pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        et_pin.setSingleLine(true);
        et_pin.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        et_pin.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                checkPin();
                return true;
            }
            return false;
        });
        FrameLayout frame = new FrameLayout(requireContext());
        int padding = Math.round(20 * getResources().getDisplayMetrics().density);
        frame.setPadding(padding, padding / 2, padding, 0);
        frame.addView(et_pin);

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(GetSharedInfo.getWordModel(requireContext()).getPut_pin_code())
                .setView(frame)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The positive button is wired after showing, so a wrong PIN does not close the dialog.
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> checkPin()));
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogStyle.fragment(this);
        et_pin.requestFocus();
    }

    private void checkPin() {
        String pin = et_pin.getText().toString().trim();
        Bundle args = getArguments();
        String parentPin = args == null ? null : args.getString(PARENT_PIN);
        if (pin.isEmpty()) {
            if (onPinEventListener != null) onPinEventListener.OnPutPinCode();
        } else if (pin.equals(parentPin)) {
            dismiss();
            if (onPinEventListener != null) onPinEventListener.OnPinCorrect();
        } else {
            et_pin.setText("");
            if (onPinEventListener != null) onPinEventListener.OnPinIncorrect();
        }
    }
}
