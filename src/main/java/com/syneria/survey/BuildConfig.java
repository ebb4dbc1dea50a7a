package com.syneria.survey;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syneria.survey.de";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "de";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1.0-de";
  public static final String SERVIDOR_DEFECTO = "https://survey-host.example";
  public static final String PAIS = "DE";
  public static final String IDIOMA = "de";
}
