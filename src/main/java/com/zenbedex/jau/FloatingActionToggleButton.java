package com.zenbedex.jau;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

/**
 * Round play/stop button. A tap flips the checked state; the listener hears each change once,
 * whether from a tap or from setChecked, and nothing when the state is set to the one it has.
 */
public class FloatingActionToggleButton extends ToggleButton
{
    public FloatingActionToggleButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener)
    {
        super.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                listener.onCheckedChanged(FloatingActionToggleButton.this, isChecked);
            }
        });
    }

    public interface OnCheckedChangeListener
    {
        void onCheckedChanged(FloatingActionToggleButton buttonView, boolean isChecked);
    }
}
