package android.support.v4.app;

/**
 * A stand-in for android.support.v4.app.Fragment (support-v4 24.2.1, which multipicker 1.1.31 and
 * ucrop 2.2.0 name, is not served): not the real thing. It only lets javac resolve their
 * overloaded constructors and methods that take a support Fragment; the app calls the Activity
 * ones.
 */
public class Fragment {
}
