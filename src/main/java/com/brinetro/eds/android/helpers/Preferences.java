/*
 * Central constants for the app: the string keys that settings are stored under, the integer codes
 * and limits those settings are compared against, and fixed paths and file names. Callers get the
 * app's private SharedPreferences store through getPreferences and then read or write values using
 * the key constants. OCFS_MOUNT_POINT builds a directory path under the app's internal files
 * directory.
 */
package com.brinetro.eds.android.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class Preferences
{
	/**
	 * Keys used with the store from getPreferences. Renaming a value changes which stored entry is
	 * read, so values saved under the old name would no longer be found.
	 */
	public final static String
			APP_NAME = "Cybersafe Mobile",
			PREFS_NAME = "com.galronix.cybersafe.mobile.PREFERENCES",
			SHOW_WELCOME_SCREEN = "show_welcome_screen",
			WORK_DIR = "work_dir",
			UNMOUNT_ALL_ON_EXIT = "unmount_all_on_exit",
			FORCE_UNMOUNT = "force_unmount",
			MOUNT_MODE = "mount_mode",
			MOUNT_PATH = "mount_path",
			DISABLE_WIDE_SCREEN_LAYOUTS = "disable_wide_screen_layouts",
			DISABLE_HINTS = "disable_hints",
			FILE_BROWSER_SORT_MODE = "file_browser_sort_mode",
			VISITED_HINT_SECTIONS = "visited_hint_sections",
			LAST_VIEWED_CHANGES = "last_viewed_changes",
			PATTERN_PASSWORD_PREFIX = "pattern_pass_",
			CONTAINER_MOUNT_POINT_PREFIX = "container_mount_point_",
			CONTAINER_OPEN_RO_PREFIX = "container_open_ro_",
			MAX_INACTIVITY_TIME = "max_inactivity_time",
			WIPE_TEMP_FILES = "wipe_temp_files",
			SHOW_PREVIEWS = "show_previews",
			LOCATION_SHORTCUT_WIDGET_PREFIX = "location_shortcut_widget_",
			WIDGET_TITLE_PREFIX = "widget_title_",
			WIDGET_CONTAINER_PATH_PREFIX = "widget_container_path_",
			WIDGET_TARGET_PATH_PREFIX = "widget_target_path_",
			USE_TEMPLATES = "use_templates",
			EXTENSIONS_MIME = "extensions_mime",
			MAX_FILE_SIZE_TO_OPEN = "max_file_size_to_open",
			LOCATIONS_LIST = "locations_list",
			USE_INTERNAL_IMAGE_VIEWER = "use_internal_image_viewer",
			IMAGE_VIEWER_FULL_SCREEN_ENABLED = "image_viewer_full_screen_enabled",
			ADMIN_CERT_NAME = "admin_cert_name",
			EXTERNAL_FILE_MANAGER = "external_file_manager",
			EXTERNAL_FILE_MANAGER_PACKAGE = "external_file_manager_package",
			EXTERNAL_FILE_MANAGER_ACTION = "external_file_manager_action",
			EXTERNAL_FILE_MANAGER_MIME = "external_file_manager_mime",
			NEVER_SAVE_HISTORY = "never_save_history",
			DISABLE_MEDIA_FILES_STREAMING = "disable_media_files_streaming",
			DISABLE_DEBUG_LOG = "disable_debug_log",
			MOUNT_NS_WORKAROUND = "mount_ns_workaround",
			REMOTE_USER_MONITOR_LIST = "remote_user_monitor_list",
			GDRIVE_ACCOUNT = "gdrive_account",
			SETTINGS_PROTECTION_KEY = "settings_protection_key",
			SETTINGS_PROTECTION_KEY_CHECK = "protection_key_check"
	;

	/**
	 * Numeric codes and limits. Within each group the codes must stay distinct because stored
	 * settings hold these exact numbers. The mount mode codes are 0, 2 and 3, with no 1.
	 * KEYFILE_MAX_READ_LEN is 1024*1024 = 1,048,576 and CERT_DAYS_VALID is 3,650.
	 */
	public final static int
			FB_SORT_FILENAME_ASC = 0,
			FB_SORT_FILENAME_DESC = 1,
			FB_SORT_DATE_ASC = 2,
			FB_SORT_DATE_DESC = 3,
			FB_SORT_SIZE_ASC = 4,
			FB_SORT_SIZE_DESC = 5,
			DEFAULT_MAX_FILE_SIZE_TO_OPEN = 5,
			FB_PREVIEW_WIDTH = 40,
			FB_PREVIEW_HEIGHT = 40,
			FB_NUM_CACHED_EXTENDED_INFO = 100,
			FB_EXTENDED_INFO_QUEUE_SIZE = 40,
			MOUNT_MODE_NONE = 0,
			MOUNT_MODE_FUSE_IFS = 2,
			MOUNT_MODE_OCFS = 3,
			USE_INTERNAL_IMAGE_VIEWER_NEVER = 0,
			USE_INTERNAL_IMAGE_VIEWER_VIRT_FS = 1,
			USE_INTERNAL_IMAGE_VIEWER_ALWAYS = 2,
			KEYFILE_POOL_SIZE = 64,
			KEYFILE_MAX_READ_LEN = 1024*1024,
			MOUNT_NS_WORKAROUND_NONE = 0,
			MOUNT_NS_WORKAROUND_ZYGOTE = 1,
			MOUNT_NS_WORKAROUND_EDSMNTD = 2,
			MOUNT_NS_WORKAROUND_DEBUGGERD = 3,
			MOUNT_NS_WORKAROUND_SUPERSU = 4,
			SEL_WORKAROUND_NONE = 0,
			SEL_WORKAROUND1 = 1,
			SEL_WORKAROUND2 = 2,
			CERT_DAYS_VALID = 10*365,
			MAX_PASSWORD_LEN = 64,
			FTP_SERVER_PORT = 21,
			REMOTE_USER_MONITOR_PERIOD = 30*60*1000,
			REMOTE_USER_MONITOR_MAX_TIME = REMOTE_USER_MONITOR_PERIOD*2*48;

	/**
	 * Fixed path and file-name strings. DEFAULT_MOUNT_PATH ends with a slash, so callers can
	 * append a name directly.
	 */
	public final static String
			DEFAULT_MOUNT_PATH = "/mnt/cybersafe/",
			LOCATION_SETTINGS_PREFIX = "location_settings_",
			SUPPORT_EMAIL = "support@company.example",
			GOOGLE_PLAY_ADDRESS = "https://play.google.com/store/apps/details?id=com.example.app",
			FTP_SERVER_ADDR = "company.example",
			FTP_SERVER_USER_CERTS_PATH = "/pids",
			SEL_WRK2_TMP_FN = "ess.tmp",
			SEL_WRK2_OUTPUT_FN = "essout.tmp";


	/**
	 * Every call with the same PREFS_NAME returns the same private store, so all parts of the app
	 * share one set of settings.
	 */
	public static SharedPreferences getPreferences(Context appContext)
	{
		return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);		
	}

	/**
	 * Returns a new File each call and does not create the directory. It points to an "ocfs" entry
	 * inside the app's internal files directory.
	 */
	public static File OCFS_MOUNT_POINT(Context context){
		return new File(context.getFilesDir(), "ocfs");
	}
}
