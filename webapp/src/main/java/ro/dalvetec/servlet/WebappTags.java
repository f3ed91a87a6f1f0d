package ro.dalvetec.servlet;

/**
 * Keys of localized messages.
 */
public interface WebappTags {
  /**
   * Highlight cannot be added
   */
  static final String HIGHLIGHT_CANNOT_BE_ADDED = "HIGHLIGHT_CANNOT_BE_ADDED_";
  /**
   * Embedding forbidden
   */
  static final String FORBID_EMBEDDING = "FORBID_EMBEDDING_";
  /**
   * Use HSTS header (configuration option)
   */
  static final String USE_HSTS_HEADER = "use_hsts_header";

  /**
   * Use CSP header (configuration option)
   */
  static final String USE_CSP_HEADER = "use_csp_header";

  /**
   * Use a custom CSP policy (configuration option)
   */
  static final String CSP_USE_CUSTOM_POLICY = "csp_use_custom_policy";

  /**
   * Use the cookie Secure attribute (configuration option)
   */
  static final String USE_SECURE_COOKIE_ATTRIBUTE = "use_secure_cookie_attribute";

  /**
   * Unexpected state, please reload
   */
  static final String UNEXPECTED_STATE_PLEASE_RELOAD = "unexpected-state-please-reload";

  // editor errors
  /**
   * Collaborative editing session closed unexpectedly
   */
  static final String ROOM_CLOSED = "CONCURRENT_SESSION_CLOSED_UNEX";
  /**
   * Room not found
   */
  static final String ROOM_NOT_FOUND = "Room_not_found";

  //Information for connecting plugins
  /**
   * Note (general)
   */
  static final String NOTE = "Note";
  /**
   * Warning about connections contributed by plugins
   */
  static final String PLUGIN_CONTRIBUTED_CONNECTIONS_WARNING = "plugin_contributed_connections_warning";
  /**
   * Only allow connections to trusted hosts
   */
  static final String ONLY_ALLOW_CONNECTIONS_TO_TRUSTED_HOSTS = "only_allow_connections_to_trusted_hosts";
  /**
   * Log each connection with an explanation
   */
  static final String LOG_EACH_CONNECTION_WITH_EXPLANATION = "log_each_connection_with_explanation";
  /**
   * Security checklist
   */
  static final String SECURITY_CHECKLIST = "security_checklist";
  /**
   * Allow all connections
   */
  static final String ALLOW_ALL_CONNECTIONS = "allow_all_connections";
  /**
   * Firewall (general)
   */
  static final String FIREWALL = "firewall";
  /**
   * Trusted code description
   */
  static final String TRUSTED_CODE_DESCRIPTION = "trusted_code_description";
  /**
   * Trusted code locations
   */
  static final String TRUSTED_CODE_LOCATIONS = "trusted_code_locations";
  /**
   * Trusted code (general)
   */
  static final String TRUSTED_CODE = "trusted_code";
  /**
   * Connection security
   */
  static final String CONNECTION_SECURITY = "connection_security";
  /**
   * Read more
   */
  static final String READ_MORE = "Read_more";

  //webapp-options
  /**
   * Trusted hosts (lower-case)
   */
  static final String TRUSTED_HOSTS_LOWERCASE = "trusted_hosts_lowercase";

  /**
   * Untrusted hosts connection behavior
   */
  static final String UNTRUSTED_HOST_CONNECTION_BEHAVIOR = "untrusted_hosts_connection_behavior";
  /**
   * Description for log-untrusted-hosts option
   */
  static final String LOG_UNTRUSTED_HOST_OPTION_DESCRIPTION = "log_untrusted_hosts_description";
  /**
   * Description for deny-untrusted-hosts option
   */
  static final String DENY_UNTRUSTED_HOST_OPTION_DESCRIPTION = "deny_untrusted_hosts_description";

  /**
   * Description for auto-untrusted-hosts option
   */
  static final String AUTO_UNTRUSTED_HOST_OPTION_DESCRIPTION = "auto_untrusted_hosts_description";

  /**
   * Log
   */
  static final String LOG = "log";
  /**
   * Deny
   */
  static final String DENY = "deny";
  /**
   * Auto
   */
  static final String AUTO = "auto";
  /**
   * Example
   */
  static final String EXAMPLE = "Example";
  /**
   * Security
   */
  static final String SECURITY = "security";
  /**
   * One per line
   */
  static final String ONE_PER_LINE = "one_per_line";
  /**
   * X values (one per line)
   */
  static final String ONE_VALUE_PER_LINE = "one_value_per_line";
  /**
   * Trusted CSS URLs referenced
   */
  static final String TRUSTED_CSS_URLS_REFERENCED = "trusted_css_urls_referenced";

  //webapp-strings
  /**
   * Comment cannot be inserted
   */
  static final String COMMENT_CANNOT_BE_INSERTED = "COMMENT_CANNOT_BE_INSERTED_";
  /**
   * Invalid location
   */
  static final String INVALID_LOCATION = "INVALID_LOCATION_";
  /**
   * Reload is disabled for this change.
   */
  static final String DOCUMENT_CHANGE_NO_RELOAD_LABEL = "Document_change_no_reload_label";
  /**
   * HTTPS connection error
   */
  static final String HTTPS_CONNECTION_ERROR = "https_connection_error";
  /**
   * The resource was not found
   */
  static final String RESOURCE_NOT_FOUND = "resource_not_found";

  //UI
  /**
   * Options
   */
  static final String OPTIONS = "Options";
  /**
   * Note about the options file
   */
  static final String OPTIONS_FILE = "options_file";
  /**
   * Invalid credentials
   */
  static final String LICENSE_SERVER_INVALID_CREDENTIALS = "License_servlet_invalid_credentials";
  /**
   * Please choose a file template
   */
  static final String PLEASE_CHOOSE_A_FILE_TEMPLATE = "Please_choose_a_file_template";
  /**
   * Connection Settings
   */
  static final String CONNECTION_SETTINGS = "Connection_Settings";
  /**
   * Accept HTTPS certificates
   */
  static final String ACCEPT_HTTPS_CERTIFICATES = "Accept_HTTPS_certificates";
  /**
   * Reject invalid security certificates
   */
  static final String REJECT_INVALID_SECURITY_CERTIFICATES = "Reject_invalid_security_certificates";
  /**
   * "Built-in DITA-OT 4.x"
   */
  static final String BUILT_IN_DITA_OT_4X = "Built_in_dita_ot_4x";
  /**
   * Custom location
   */
  static final String CUSTOM_LOCATION = "Custom_location";
  /**
   * "Extension not found"
   */
  static final String EXTENSION_NOT_FOUND = "Extension_not_found";
  /**
   * Could not create destination folder
   */
  static final String COULD_NOT_CREATE_DESTINATION_FOLDER = "Could_not_create_destination_folder";
  /**
   * Archive without descriptor
   */
  static final String ARCHIVE_WITHOUT_DESCRIPTOR = "Archive_without_descriptor";
  /**
   * Archive does not have exactly one folder
   */
  static final String ARCHIVE_EXACTLY_ONE_FOLDER = "Archive_exactly_one_folder";
  /**
   * Error scheduling for deletion
   */
  static final String ERROR_SCHEDULING_FOR_DELETION = "Error_scheduling_for_deletion";
  /**
   * Error restoring plugins
   */
  static final String ERROR_RESTORING_PLUGINS = "Error_restoring_plugins";
  /**
   * General Settings
   */
  static final String GENERAL_SETTINGS = "General_Settings";
  /**
   * Change tracking (initial state)
   */
  static final String CHANGE_TRACKING_INITIAL = "Change_tracking_initial";
  /**
   * Track changes stored in document
   */
  static final String TRACK_CHANGES_STORED_IN_DOCUMENT = "Track_changes_stored_in_document";
  /**
   * Track changes (always on)
   */
  static final String TRACK_CHANGES_ALWAYS_ON = "Track_changes_always_on";
  /**
   * Track changes (always off)
   */
  static final String TRACK_CHANGES_ALWAYS_OFF = "Track_changes_always_off";

  /**
   * Show all elements/attributes allowed in document context
   */
  static final String SHOW_ALL_POSSIBLE_ELEMENTS_IN_CC = "Show_all_possible_elements_in_cc";

  /**
   * Show content completion popup on enter
   */
  static final String SHOW_CC_ON_ENTER = "Show_cc_on_enter";
  /**
   * Logging
   */
  static final String LOGGING = "Logging";
  /**
   * Log file
   */
  static final String LOG_FILE = "Log_file";
  /**
   * Note: Config file may be more concise
   */
  static final String CONFIG_FILE_SHORTER = "Config_file_shorter";
  /**
   * Framework not well-formed
   */
  static final String FRAMEWORK_NOT_WELL_FORMED = "Framework_not_well_formed";
  /**
   * Could not decrypt the license server password
   */
  static final String COULD_NOT_DECRYPT_LICENSE_SERVER_PASSWORD = "Could_not_decrypt_license_server_password";
  /**
   * Could not delete the license properties file
   */
  static final String COULD_NOT_DELETE_LICENSE_PROPERTIES_FILE = "Could_not_delete_license_properties_file";
  /**
   * Error persisting options
   */
  static final String ERROR_PERSISTING_OPTIONS = "Error_persisting_options";
  /**
   * Plugin not well-formed
   */
  static final String PLUGIN_NOT_WELL_FORMED = "Plugin_not_well_formed";

  /**
   * Bad request
   */
  static final String BAD_REQUEST = "Bad_request";
  /**
   * Internal server error
   */
  static final String INTERNAL_SERVER_ERROR = "Internal_server_error";
  /**
   * Uploaded file too large
   */
  static final String UPLOADED_FILE_TOO_LARGE = "Uploaded_File_Too_Large";
  /**
   * File uploaded successfully
   */
  static final String FILE_UPLOADED_SUCCESSFULLY = "File_uploaded_successfully";
  /**
   * Cannot disable plugin
   */
  static final String CANNOT_DISABLE_PLUGIN = "Cannot_disable_plugin";
  /**
   * Proxy
   */
  static final String PROXY = "Proxy";
  /**
   * Direct connection
   */
  static final String DIRECT_CONNECTION = "Direct_connection";
  /**
   * Use server settings
   */
  static final String USE_SERVER_SETTINGS = "Use_server_settings";
  /**
   * Manual proxy configuration
   */
  static final String MANUAL_PROXY_CONFIGURATION = "Manual_proxy_configuration";
  /**
   * Web Proxy (HTTP)
   */
  static final String WEB_PROXY = "Web_Proxy";
  /**
   * Address
   */
  static final String ADDRESS = "Address";
  /**
   * Port
   */
  static final String PORT = "Port";
  /**
   * No Proxy For
   */
  static final String NO_PROXY_FOR = "No_proxy_for";
  /**
   * User
   */
  static final String USER = "User";
  /**
   * Password
   */
  static final String PASSWORD = "Password";
  /**
   * SOCKS Proxy
   */
  static final String SOCKS_PROXY = "SOCKS_Proxy";

  //SCRIPTS
  /**
   * File name already exists.
   */
  static final String FILENAME_ALREADY_EXISTS = "Filename_already_exists";
  /**
   * Could not create file.
   */
  static final String COULD_NOT_CREATE_FILE = "Could_not_create_file";
  /**
   * Cannot edit inside a read-only context.
   */
  static final String CANNOT_EDIT_INSIDE_READ_ONLY_CONTEXT = "Cannot_edit_inside_read_only_context";
  /**
   * Read Only Content
   */
  static final String READ_ONLY_CONTENT = "Read_only_content";
  /**
   * Insert text failed
   */
  static final String INSERT_TEXT_FAILED = "Insert_text_failed";
  /**
   * Remove text failed
   */
  static final String REMOVE_TEXT_FAILED = "Remove_text_failed";
  /**
   * Session expired
   */
  static final String SESSION_EXPIRED = "Session_expired";
  /**
   * Permission denied
   */
  static final String PERMISSION_DENIED = "Permission_denied";
  /**
   * Error reading reference target
   */
  static final String ERROR_READING_REFERENCE_TARGET = "Error_reading_reference_target";
  /**
   * Document could not be saved
   */
  static final String DOCUMENT_COULD_NOT_BE_SAVED = "Document_could_not_be_saved";
  /**
   * File saved successfully
   */
  static final String FILE_SAVED = "File_saved";
  /**
   * File browsing is not supported
   */
  static final String FILE_BROWSING_NOT_SUPPORTED = "File_browsing_not_supported";

  /**
   * Unable to format date with format
   */
  public static final String UNABLE_TO_FORMAT_DATE_WITH_FORMAT = "Unable_to_format_date_with_format";

  /**
   * Unable to parse date
   */
  public static final String UNABLE_TO_PARSE_DATE = "Unable_to_parse_date";

  /**
   * The folder could not be found.
   */
  static final String THE_FOLDER_NOT_FOUND = "The_folder_not_found";
  /**
   * Application (authentication)
   */
  static final String APPLICATION_AUTHENTICATION = "Application_authentication";
  /**
   * Disabled
   */
  static final String DISABLED = "Disabled";
  /**
   * No authentication provider
   */
  static final String NO_AUTHENTICATION_PROVIDER = "No_authentication_provider";
  /**
   * Operation not supported when concurrent editing is active.
   */
  static final String OPERATION_NOT_SUPPORTED_CE = "OPERATION_NOT_SUPPORTED_CONCURRENT_EDITING_";
}
