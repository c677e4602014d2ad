// Stands in for com.telteria.wilddogauth.core.listener.OnCompleteListener of the Telteria (Wilddog) auth SDK (not served).
package com.telteria.wilddogauth.core.listener;

import com.telteria.wilddogauth.core.Task;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
