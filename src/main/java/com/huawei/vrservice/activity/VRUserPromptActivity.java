/*
 * Shows a prompt screen laid out as matching left and right halves, and closes it when a local
 * finish broadcast arrives. onCreate inflates the layout, restyles both halves when VR mode is on,
 * adapts the root view through VRUtils and rotates the halves for the HALLIDAY helmet type. The
 * receiver is registered with LocalBroadcastManager in onCreate and unregistered in onDestroy, so
 * its registration spans the activity's lifetime.
 */
package com.huawei.vrservice.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.vrservice.VRConstant;
import com.huawei.vrservice.VRLog;
import com.huawei.vrservice.utils.VRHelmetUtils;
import com.huawei.vrservice.utils.VRUtils;

public class VRUserPromptActivity extends VRBaseActivity
{
  private static final String TAG = "VRService_System_UserPromptActivity";
  // Closes the prompt when the glass disconnects
  private BroadcastReceiver mReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      // A null intent or any other action is ignored; the filter built in onCreate only admits
      // ACTION_FINISH_VR, so this check is a guard.
      if ((intent != null) && (VRConstant.ACTION_FINISH_VR.equals(intent.getAction())))
      {
        VRLog.d(TAG, "UserPromptActivity receive disconnect");
        VRUserPromptActivity.this.finish();
      }
    }
  };

  /**
   * Gives both halves the same dimension-derived text size and image height, then picks one shared
   * string and image per helmet type, so left and right always show the same content.
   */
  private void modifyViews()
  {
    TextView leftText = (TextView)findViewById(2131361830);
    ImageView leftImage = (ImageView)findViewById(2131361832);
    TextView rightText = (TextView)findViewById(2131361834);
    int textSize = (int)getResources().getDimension(2131296302);
    leftText.setTextSize(textSize);
    rightText.setTextSize(textSize);
    int imageHeight = (int)getResources().getDimension(2131296304);
    ViewGroup.LayoutParams leftParams = leftImage.getLayoutParams();
    leftParams.height = imageHeight;
    leftImage.setLayoutParams(leftParams);
    ImageView rightImage = (ImageView)findViewById(2131361836);
    ViewGroup.LayoutParams rightParams = rightImage.getLayoutParams();
    rightParams.height = imageHeight;
    rightImage.setLayoutParams(rightParams);
    // The early return keeps the default string and image below from overwriting the HALLIDAY
    // ones.
    if (VRHelmetUtils.getInstance().getHelmetType() == VRConstant.HELMET_TYPE_HALLIDAY)
    {
      leftText.setText(getString(2131034132));
      rightText.setText(getString(2131034132));
      leftImage.setImageResource(2130837531);
      rightImage.setImageResource(2130837531);
      return;
    }
    leftText.setText(getString(2131034144));
    rightText.setText(getString(2131034144));
    leftImage.setImageResource(2130837530);
    rightImage.setImageResource(2130837530);
  }

  // Helmet type 1 needs the two halves rotated
  protected final void rotateHalvesForHelmet()
  {
    // Each half gets a quarter turn in the opposite direction (270 and 90 degrees); other helmet
    // types leave both halves unrotated.
    if (VRHelmetUtils.getInstance().getHelmetType() == VRConstant.HELMET_TYPE_HALLIDAY)
    {
      findViewById(2131361851).setRotation(270.0F);
      findViewById(2131361852).setRotation(90.0F);
    }
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    VRLog.i(TAG, "VRUserPromptActivity onCreate!");
    setContentView(2130903045);
    // modifyViews looks up views in the layout, so it must run after setContentView; it runs only
    // when the RO_VR_MODE flag is set.
    if (VRConstant.RO_VR_MODE)
      modifyViews();
    VRUtils.setViewForVR(findViewById(2131361850));
    rotateHalvesForHelmet();
    IntentFilter filter = new IntentFilter();
    filter.addAction(VRConstant.ACTION_FINISH_VR);
    // Paired with the unregister in onDestroy so the receiver does not outlive the activity.
    LocalBroadcastManager.getInstance(this).registerReceiver(this.mReceiver, filter);
  }

  protected void onDestroy()
  {
    super.onDestroy();
    VRLog.i(TAG, "VRUserPromptActivity Quit!");
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mReceiver);
  }
}
