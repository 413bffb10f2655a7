package app.dalvorix;

import android.content.Context;
import android.widget.EditText;

/** An EditText that puts the cursor at the end of text set from code, such as a paste. */
final class FixedCursorEditText extends EditText {

    FixedCursorEditText(Context c) {
        super(c);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Also called from the TextView constructor, before the text is editable.
        if (getText() != null) setSelection(getText().length());
    }
}
