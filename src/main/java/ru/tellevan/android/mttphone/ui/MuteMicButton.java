/*
 * A toggle button whose checked state stands for microphone mute. It registers itself as its own
 * checked listener and forwards each change to MTTPhoneManager.getLc().muteMic.
 */
package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.util.AttributeSet;

import ru.tellevan.android.mttphone.MTTPhoneManager;

/**
 * Button designated as the Mute/UnMute button 
 */
public class MuteMicButton extends ToggleImageButton implements ToggleImageButton.OnCheckedChangeListener
{    
    public MuteMicButton(Context context, AttributeSet attrs )
    {
        super(context, attrs);
        setOnCheckedChangeListener(this);
    }
    
    public boolean isMicMuted()
    {
        return this.isChecked();
    }
    
    public void setMicMuted(boolean newMuteState )
    {
        // Skips setChecked when the state already matches.
        if( newMuteState != this.isChecked() )
        {
            this.setChecked(newMuteState);
        }
    }
    
    @Override
    public void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked)
    {
        // Checked means muted.
        MTTPhoneManager.getLc().muteMic(isChecked);
    }
}
