/*
 * A plain text settings row whose centering, color, typeface style and size can be set before its
 * view is built. Values left at false, null or -1 keep the layout's defaults.
 */
package tv.wizzard.podcastapp.Views;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import tv.wizzard.podcastapp.R;

public class SettingItemText extends SettingItem
{
    private Boolean mCenterText = false;
    private String mTextColor = null;
    private int mTextSizeDp = -1;
    private int mTypeFace = -1;
    public SettingItemText(String title, String key)
    {
        super(title, 1, key);
    }

    protected View inflateAndConfigureView(LayoutInflater inflater)
    {
        View v = inflater.inflate(R.layout.setting_text, null);
        TextView t = (TextView) v.findViewById(R.id.settingTextView);
        if (t != null)
        {
            t.setText(getTitle());
            if (mCenterText)
                t.setGravity(Gravity.CENTER);
            if (mTextColor != null)
                t.setTextColor(Color.parseColor(mTextColor));
            if (mTypeFace != -1)
                t.setTypeface(null, mTypeFace);
            if (mTextSizeDp != -1)
                t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSizeDp);
        }
        return v;
    }
    /**
     * These setters only store values, so they take effect the next time inflateAndConfigureView
     * runs.
     */
    public void centerText()
    {
        mCenterText = true;
    }
    public void setTextColor(String textColor)
    {
        mTextColor = textColor;
    }
    public void setTypeface(int typeFace)
    {
        mTypeFace = typeFace;
    }
    public void setTextSize(int textSizeDp)
    {
        mTextSizeDp = textSizeDp;
    }
};
