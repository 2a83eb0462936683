/*
 * Abstract base for an adapter that creates and removes items in a container: subclasses supply
 * the count d(), creation g, the view-to-object check h and removal a. The ViewGroup hooks o, c
 * and l forward to deprecated View overloads that do nothing, so a subclass may override either
 * form; e, j, i and f return fixed defaults.
 */
package c.p.a;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class a_2 {
	private final DataSetObservable a_5 = new DataSetObservable();
	private DataSetObserver b;

	public abstract int d();

	public abstract Object g(ViewGroup container, int position);

	public abstract boolean h(View view, Object o);

	public abstract void a(ViewGroup container, int position, Object object);

	public void o(ViewGroup container) {
		n(container);
	}

	@Deprecated
	public void n(View container) {
	}

	public int e(Object object) {
		return -1;
	}

	public void c(ViewGroup container) {
		b(container);
	}

	@Deprecated
	public void b(View container) {
	}

	public void l(ViewGroup container, int position, Object object) {
		k(container, position, object);
	}

	@Deprecated
	public void k(View container, int position, Object object)
	{
	}

	public Parcelable j() {
		return null;
	}

	public void i(Parcelable state, ClassLoader loader) {
	}

	public float f(int position) {
		return (float) 1;
	}

	synchronized void m(DataSetObserver dataSetObserver) {
		this.b = dataSetObserver;
	}
}
