package com.obmelio.android.tracker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

public class PermissionDialog extends Dialog {
    public Activity activity;
    public Button openPermissionsButton;

    public PermissionDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.permission_disclosure_dialog);
        openPermissionsButton = (Button) findViewById(R.id.open_permissions_button);
        // A transparent window background lets the layout's own background decide the dialog's
        // shape.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The width is 90% of the screen, for example 1080 px gives 972. The height wraps the
        // content.
        getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public Button getOpenPermissionsButton() { return openPermissionsButton; }

}
