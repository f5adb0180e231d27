package app.api;

import android.content.Context;

/**
 * Keeps the application context and one shared ApiClient.
 */
public final class ApiFactory {
    private Context context;
    private ApiClient instance;

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized ApiClient getInstance() {
        if (instance == null) instance = new ApiClient(context);
        return instance;
    }
}
