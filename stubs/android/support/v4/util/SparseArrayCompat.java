/* Stand-in for the old Android support library's SparseArrayCompat (android.support.v4.util),
 * which the registry does not serve: the androidx one under the old name (material-calendarview). */
package android.support.v4.util;

public class SparseArrayCompat<E> extends androidx.collection.SparseArrayCompat<E> {
}
