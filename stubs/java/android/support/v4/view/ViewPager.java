// Stand-in for the old support library's ViewPager, which Heap's HeapInternal names in its signatures (a Gradle
// build's Jetifier would rewrite them; this build has none): without it the JVM cannot load HeapInternal.
package android.support.v4.view;

public class ViewPager {
    public interface OnPageChangeListener {}
}
