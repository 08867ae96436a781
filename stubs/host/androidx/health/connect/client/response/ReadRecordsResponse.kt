// Stand-in for Health Connect's read response: one page of records and the token of the next page
// (null on the last).
package androidx.health.connect.client.response

import androidx.health.connect.client.records.Record

class ReadRecordsResponse<T : Record>(val records: List<T>, val pageToken: String?)
