/*
 * Wraps text to the view's width by inserting its own line breaks. Each line of the text is
 * measured with the view's paint, and a line that is too wide is rebuilt character by character,
 * breaking before the character that would pass the width inside the padding.
 */
package com.huawei.wearable.ota.util;

import android.content.Context;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends AppCompatTextView {
    public MyTextView(Context context) {
        super(context);
    }

    public MyTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The width comes from getWidth, so before the view is laid out it is 0 and each character
     * ends up on its own line.
     */
    public void setAdaptiveText(String str) {
        setText(str);

        // the text is read back from the view and wrapped to its width
        setText(adaptiveText(this));
    }

    private String adaptiveText(TextView textView) {
        String text = textView.getText().toString();
        Paint textPaint = textView.getPaint();

        float rectWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        // Carriage returns are dropped before splitting on newlines. split also drops trailing
        // empty lines, so trailing newlines are lost.
        String linesReturn[] = text.replaceAll("\r", "").split("\n");
        StringBuilder builder = new StringBuilder();

        for (int line = 0; line < linesReturn.length; line++) {
            String lineReturn = linesReturn[line];
            // the text's own line breaks stay
            if (line > 0) {
                builder.append("\n");
            }
            float currentLineWidth = textPaint.measureText(lineReturn);

            if (currentLineWidth <= rectWidth) {
                builder.append(lineReturn);
                continue;
            } else {
                float cuttedTextLineWidth = 0;

                for (int i = 0; i != lineReturn.length(); i++) {
                    char currentChar = lineReturn.charAt(i);
                    float charWidth = textPaint.measureText(String.valueOf(currentChar));
                    cuttedTextLineWidth = cuttedTextLineWidth + charWidth;

                    // a char wider than the whole line is kept on its own line
                    if (cuttedTextLineWidth <= rectWidth || cuttedTextLineWidth == charWidth) {
                        builder.append(currentChar);
                        continue;
                    } else {
                        builder.append("\n");
                        // Stepping i back re-measures the overflowing character at the start of
                        // the new line. With 100 pixels of room and 30-pixel characters, abcd
                        // becomes abc, a break, then d.
                        i --;
                        cuttedTextLineWidth = 0;
                    }
                }
            }
        }

        return builder.toString();
    }
}
