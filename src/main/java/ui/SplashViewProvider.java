package ui;

/**
 * Carries the splash host; callers cast host to support.SplashScreenHost.
 */
public final class SplashViewProvider {
    public final Object host;

    public SplashViewProvider(Object host) {
        this.host = host;
    }
}
