/*
 * Hosts a PointerLocationView as a full-screen drawing test and reports pass or fail to the
 * launching activity. When the view calls testCompleted, the result is stored and the activity
 * finishes. Back, D-pad down and D-pad right raise a confirmation dialog. Confirming records a
 * failure and finishes, while cancelling leaves the test running. Every outcome is returned as a
 * boolean extra on the launching intent rather than through the result code.
 */
package com.ralmetro.rawdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

public class DrawLineTest extends Activity {

    PointerLocationView mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is stored before finish() so that it is attached when the activity closes.
        mView = new PointerLocationView(DrawLineTest.this) {

            @Override
            public void testCompleted(boolean result) {
                setResult(result);
                finish();
            }
        };
        setContentView(mView);
        Toast.makeText(this, getResources().getString(R.string.start_draw_line_test),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The result code is always RESULT_CANCELED, so callers must read the boolean extra
     * "drawlinetest" instead.
     */
    private void setResult(boolean result) {
        // The launching intent is reused, so any extras it already carried are sent back with the
        // result.
        Intent intent = this.getIntent();
        intent.putExtra("drawlinetest", result);
        this.setResult(RESULT_CANCELED, intent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // These three keys are consumed on key-up and open the exit dialog; all other keys fall
        // through to the default Activity handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                consumed = true;
                exitApp();
                break;
            }
            default: {
                consumed = super.onKeyUp(keyCode, event);
                break;
            }
        }
        return consumed;
    }

    private void exitApp() {
        // A confirmed exit counts as a failed test.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.dialog_title_warning))
                .setMessage(getResources().getString(R.string.dialog_tips_exit))
                .setPositiveButton(getResources().getString(R.string.dialog_positive_btn),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(false);
                                finish();
                            }
                        }
                ).setNegativeButton(getResources().getString(R.string.dialog_negative_btn),
                    new DialogInterface.OnClickListener() {
                        // Cancelling only dismisses the dialog, and the drawing test continues.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
    }

}
