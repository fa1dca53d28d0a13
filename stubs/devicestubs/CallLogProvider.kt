// Stand-in for the phone's call log provider (CallLog.Calls, authority "call_log"), backed by SQLite.
package devicestubs

import android.provider.CallLog

class CallLogProvider : SqliteTableProvider(
  "calls",
  "${CallLog.Calls.NUMBER} TEXT, ${CallLog.Calls.TYPE} INTEGER, ${CallLog.Calls.DATE} INTEGER, " +
    "${CallLog.Calls.DURATION} INTEGER, ${CallLog.Calls.PHONE_ACCOUNT_ID} TEXT, " +
    "${CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME} TEXT",
)
