// Stand-in for me.jessyan.retrofiturlmanager.RetrofitUrlManager (RetrofitUrlManager library, not
// served on Maven Central): only the members this project calls.
package me.jessyan.retrofiturlmanager;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends every request of a client built through {@link #with} to the global domain set last,
 * so the server can change at run time without building Retrofit again: the domain's scheme,
 * host and port replace the request's, and a path in the domain (e.g. "http://host/api/") goes
 * before the request's path. Query and body are kept.
 */
public class RetrofitUrlManager {

    private static final RetrofitUrlManager INSTANCE = new RetrofitUrlManager();

    private volatile HttpUrl globalDomain;

    private final Interceptor interceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            HttpUrl domain = globalDomain;
            if (domain == null) {
                return chain.proceed(request);
            }
            HttpUrl.Builder url = request.url().newBuilder()
                    .scheme(domain.scheme())
                    .host(domain.host())
                    .port(domain.port());
            String basePath = domain.encodedPath();
            if (basePath.endsWith("/")) {
                basePath = basePath.substring(0, basePath.length() - 1);
            }
            if (!basePath.isEmpty()) {
                url.encodedPath(basePath + request.url().encodedPath());
            }
            return chain.proceed(request.newBuilder().url(url.build()).build());
        }
    };

    private RetrofitUrlManager() {
    }

    public static RetrofitUrlManager getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the interceptor that rewrites each request to the global domain.
     */
    public OkHttpClient.Builder with(OkHttpClient.Builder builder) {
        return builder.addInterceptor(interceptor);
    }

    /**
     * Sets the base URL (e.g. "http://127.0.0.1:8080") that every later request goes to.
     */
    public void setGlobalDomain(String globalDomain) {
        this.globalDomain = HttpUrl.get(globalDomain);
    }
}
