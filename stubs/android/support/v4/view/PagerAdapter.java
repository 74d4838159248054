/* Stand-in for the old Android support library's PagerAdapter (android.support.v4.view), which
 * the registry does not serve: the androidx PagerAdapter under the old name (material-calendarview). */
package android.support.v4.view;

public abstract class PagerAdapter extends androidx.viewpager.widget.PagerAdapter {
}
