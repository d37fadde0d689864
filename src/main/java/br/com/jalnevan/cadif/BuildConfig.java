package br.com.jalnevan.cadif;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
