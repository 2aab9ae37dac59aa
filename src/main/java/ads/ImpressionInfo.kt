/*
 * The impression getters that the SDK itself reads; the app sees them as ImpressionData.
 */
package ads

import com.velvovik.sdk.ImpressionData

interface ImpressionInfo : ImpressionData
