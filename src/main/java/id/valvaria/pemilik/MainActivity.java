package id.valvaria.pemilik;
public final class MainActivity extends android.app.Activity {}
