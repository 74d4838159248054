package au.com.alrirex.activity.service.drawing;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * onClick is called when spinner's dropdown is selected (whether or not value is changed or not)
 */
public class BlurStyleSpinner extends Spinner {
    public BlurStyleSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clears preset highlights on every dropdown pick, even an unchanged one. The context must be
     * a PainterActivity.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((PainterActivity)getContext()).clearPresetHighlights();
        super.onClick(dialog, which);
    }
}
