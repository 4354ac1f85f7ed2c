/*
 * Holds the string keys that tag telemetry fields, grouped by prefix: ep_ for endpoint build data,
 * id_ for identifiers, os_ for the operating system, hw_ for hardware, and ev_ for event and user
 * fields. Three unprefixed queue names follow at the end. All are constants only; nothing here
 * sends or stores telemetry.
 */
package com.seltaren.universal.services;

public interface ITelemetry {
  //--------------------ep_type------------------------
  static final String ENDPOINT_TYPE        = "ep_type";

  //--------------------ep_version----------------------
  static final String ENDPOINT_VERSION     = "ep_version";

  //--------------------ep_build----------------------
  static final String ENDPOINT_BUILD       = "ep_build";

  //--------------------ep_code_branch----------------------
  static final String ENDPOINT_CODE_BRANCH  = "ep_code_branch";

  //--------------------ep_code_commit----------------------
  static final String ENDPOINT_CODE_COMMIT = "ep_code_commit";

  //--------------------ep_code_tag----------------------
  static final String ENDPOINT_CODE_TAG    = "ep_code_tag";

  //--------------------id_adv----------------------
  static final String ADVERTISING_ID       = "id_adv";

  //--------------------id_dev----------------------
  static final String DEVICE_ID            = "id_dev";

  //--------------------id_run------------------------
  static final String RUN_ID               = "id_run";

  //--------------------os_name------------------------
  static final String OS_NAME              = "os_name";

  //--------------------os_version------------------------
  static final String OS_VERSION           = "os_version";

  //--------------------os_build------------------------
  static final String OS_BUILD             = "os_build";

  //--------------------os_locale------------------------
  static final String OS_LOCALE            = "os_locale";

  /**
   * The constant name and its key differ in spelling (OS_ARCHITECTURE versus os_arch), so search
   * by the value when matching payload keys.
   */
  static final String OS_ARCHITECTURE      = "os_arch";

  //--------------------hw_name------------------------
  static final String HARDWARE_NAME        = "hw_name";

  //--------------------hw_model------------------------
  static final String HARDWARE_MODEL       = "hw_model";

  //--------------------hw_make------------------------
  static final String HARDWARE_MAKE        = "hw_make";

  //--------------------ev_email------------------------
  static final String EMAIL                = "ev_email";

  //--------------------ev_username------------------------
  static final String USERNAME             = "ev_username";

  //--------------------ev_userid------------------------
  static final String USER_ID              = "ev_userid";

  //--------------------ev_name------------------------
  static final String EVENT_NAME           = "ev_name";

  //--------------------ev_index------------------------
  static final String EVENT_INDEX          = "ev_index";

  //--------------------ev_time------------------------
  static final String EVENT_TIME           = "ev_time";

  //--------------------Queues------------------------
  static final String PLATFORM_QUEUE       = "Platform";

  /**
   * Queue names carry no prefix, unlike the field keys above; PLATFORM_QUEUE, SESSION_QUEUE and
   * ACTION_QUEUE are the three queue values declared here.
   */
  static final String SESSION_QUEUE        = "Session";

  /**
   * As an interface field this is implicitly public static final, so any implementer or caller can
   * use it without an instance.
   */
  static final String ACTION_QUEUE         = "Action";
}
