package com.github.danielnilsson9.colorpickerview.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Small working stand-in for the colour picker dialog of the colorpickerview library
 * (com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment), which no registry
 * here serves. Written from its callers in SettingsFontFragment: a dialog with one SeekBar per
 * colour channel over a swatch of the colour. OK hands the colour to the activity's
 * ColorPickerDialogListener through onColorSelected; every dismissal, cancel included, is reported
 * through onDialogDismissed.
 */
public class ColorPickerDialogFragment extends DialogFragment {

    /**
     * Receives the picked colour; the activity that shows the dialog implements it.
     */
    public interface ColorPickerDialogListener {

        void onColorSelected(int dialogId, int color);

        void onDialogDismissed(int dialogId);
    }

    private static final String[] CHANNEL_NAMES = new String[] {"A", "R", "G", "B"};
    private static final int[] CHANNEL_SHIFTS = new int[] {24, 16, 8, 0};

    private int color;

    /**
     * Creates the dialog.
     *
     * @param dialogId id handed back with the result
     * @param title dialog title, or null for none
     * @param okButtonText text of the OK button, or null for the framework's OK
     * @param initialColor ARGB colour the channels start from
     * @param showAlphaSlider whether the alpha channel gets a slider too
     */
    public static ColorPickerDialogFragment newInstance(int dialogId, String title, String okButtonText,
                                                        int initialColor, boolean showAlphaSlider) {
        Bundle args = new Bundle();
        args.putInt("id", dialogId);
        args.putString("title", title);
        args.putString("ok", okButtonText);
        args.putInt("color", initialColor);
        args.putBoolean("alpha", showAlphaSlider);

        ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        color = args.getInt("color");

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 16, 32, 16);

        final View swatch = new View(getActivity());
        swatch.setBackgroundColor(color);
        layout.addView(swatch, ViewGroup.LayoutParams.MATCH_PARENT, 96);

        for (int i = args.getBoolean("alpha") ? 0 : 1; i < CHANNEL_SHIFTS.length; i++) {
            final int shift = CHANNEL_SHIFTS[i];

            TextView label = new TextView(getActivity());
            label.setText(CHANNEL_NAMES[i]);
            layout.addView(label);

            SeekBar channel = new SeekBar(getActivity());
            channel.setMax(255);
            channel.setProgress((color >>> shift) & 0xFF);
            channel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    color = (color & ~(0xFF << shift)) | (progress << shift);
                    swatch.setBackgroundColor(color);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(channel);
        }

        String ok = args.getString("ok");
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setView(layout)
                .setPositiveButton(ok != null ? ok : getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getListener().onColorSelected(args.getInt("id"), color);
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        getListener().onDialogDismissed(getArguments().getInt("id"));
    }

    private ColorPickerDialogListener getListener() {
        return (ColorPickerDialogListener) getActivity();
    }
}
