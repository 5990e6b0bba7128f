package selderex.abpk;

@SuppressWarnings("hiding")
public final class BuildConfig {
  public final static boolean DEBUG = true;
  public BuildConfig() { }
}
