package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * A stand-in for the support library's AppCompatActivity (appcompat-v7), not the real thing.
 * uCrop 2.2.0's UCropActivity extends it, so UCrop.start cannot even name UCropActivity in its
 * intent without it. The real appcompat-v7 25.3.1 would add its resources, named as androidx
 * appcompat's, to the R build; and UCropActivity cannot run here anyway (it crops in a native
 * library).
 */
public class AppCompatActivity extends FragmentActivity {
}
