/*
 * Base for row-view wrappers. StubHolder defers inflating a ViewStub until the first GetView. It
 * also copes with a row whose stub has already been replaced, by looking up the inflated view's id
 * directly.
 */
package ru.dalvito.smartsocket2.customs;

import android.view.View;
import android.view.ViewStub;

public class ItemView {


    public ItemView(View v) {


    }

    protected class StubHolder<TView> {
        private ViewStub _stub;
        private boolean _isInflated;
        private TView _view;

        public StubHolder(View view, int resId, int resViewId) {
            View v = view.findViewById(resId);
            if (v != null) {
                _stub = (ViewStub) v;
            } else {
                _isInflated = true;
                _view = (TView) view.findViewById(resViewId);
            }
        }

        public TView GetView() {
            if (_isInflated)
                return _view;
            // Inflating replaces the stub in the tree; later calls return the cached view.
            _view = (TView) _stub.inflate();
            _isInflated = true;
            return _view;
        }

        public boolean IsInflated() {
            return _isInflated;
        }
    }
}
