/*
 * Cordova entry point for the health and fitness actions. execute rejects unknown names, runs
 * requestPermissions on the calling thread and launches every other action on an IO coroutine
 * through run. run passes each action to the repository with callbacks that answer the JavaScript
 * side. Permission requests take two steps: requestPermissions stores the callback and the asked
 * set and starts Health Connect's screen, then onActivityResult compares that set with what is
 * actually granted. handle wraps each of these paths, so any Exception still produces an error
 * {code, message}.
 */
package com.ixtazo.plugins.healthfitness

import android.content.Context
import android.content.Intent
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import com.google.gson.Gson
import com.ixtazo.plugins.healthfitness.background.BackgroundJobParameters
import com.ixtazo.plugins.healthfitness.background.UpdateBackgroundJobParameters
import com.ixtazo.plugins.healthfitness.background.database.BackgroundJobDatabase
import com.ixtazo.plugins.healthfitness.data.HealthFitnessError
import com.ixtazo.plugins.healthfitness.data.HealthRecord
import com.ixtazo.plugins.healthfitness.data.types.HealthAdvancedQueryParameters
import com.ixtazo.plugins.healthfitness.data.types.HealthFitnessGroupPermission
import com.ixtazo.plugins.healthfitness.data.types.HealthFitnessPermission
import com.ixtazo.plugins.healthfitness.helpers.ActivityTransitionHelper
import com.ixtazo.plugins.healthfitness.helpers.AlarmManagerHelper
import com.ixtazo.plugins.healthfitness.helpers.HealthConnectHelper
import com.ixtazo.plugins.healthfitness.repository.HealthConnectRepository
import com.ixtazo.plugins.healthfitness.repository.HealthConnectRepositoryInterface
import com.ixtazo.plugins.healthfitness.store.HealthStoreException
import com.ixtazo.plugins.healthfitness.viewmodel.HealthConnectDataManager
import com.pelbetro.personalpbpb8oi6.HealthFitnessPluginDemo.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject

/**
 * The health & fitness plugin: each action goes through HealthConnectRepository to the data
 * manager. Errors answer {code, message} of a HealthFitnessError.
 */
class HealthFitnessPlugin : CordovaPlugin() {

    /**
     * Set in pluginInitialize, which Cordova calls before the first execute.
     */
    private lateinit var repository: HealthConnectRepositoryInterface
    private val healthConnectHelper = HealthConnectHelper()
    private val alarmManagerHelper = AlarmManagerHelper()
    private val activityTransitionHelper = ActivityTransitionHelper()
    private val gson = Gson()
    /**
     * Every action except requestPermissions, and the permission check, runs here, off the main
     * thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * A single pending request: a second requestPermissions before the answer replaces the
     * callback, and the first caller gets no reply.
     */
    private var permissionsCallbackContext: CallbackContext? = null
    private var requestedPermissions: Set<String> = emptySet()

    override fun pluginInitialize() {
        repository = HealthConnectRepository(HealthConnectDataManager(BackgroundJobDatabase.create(cordova.context)))
    }

    /**
     * Returning false makes Cordova report the action as invalid; true only means the action was
     * accepted, and the result is sent later through callbackContext.
     */
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        if (action !in ACTIONS) {
            return false
        }
        if (action == "requestPermissions") {
            // Not launched on the scope, so startActivityForResult is called before execute
            // returns; ExampleHost checks for it right after start.
            handle(callbackContext) { requestPermissions(args, callbackContext) }
            return true
        }
        scope.launch {
            // handle is inline, so the suspend calls in run can be made inside its block.
            handle(callbackContext) { run(action, args, callbackContext) }
        }
        return true
    }

    private suspend fun run(action: String, args: JSONArray, callbackContext: CallbackContext) {
        val context = cordova.context
        // Taken fresh from the companion hook on each call, so a replaced hook applies to later
        // actions.
        val client = healthConnectClient(context)
        val onSuccess = { callbackContext.success() }
        val onError = { error: HealthFitnessError -> sendError(callbackContext, error) }
        // No else branch is needed, because ACTIONS has already filtered the name and
        // requestPermissions never reaches here. Args are read by position: the variable name at
        // 0, writeData's number at 1, parameter objects at 0. A missing or wrong-typed one throws
        // JSONException, which handle answers with INVALID_ARGUMENTS_ERROR.
        when (action) {
            "getLastRecord" -> repository.getLastRecord(
                variable(args), client, healthConnectHelper, { callbackContext.success(JSONArray(it)) }, onError
            )
            "writeData" -> repository.writeData(
                variable(args), args.getDouble(1), client, healthConnectHelper, context.packageName, onSuccess, onError
            )
            "advancedQuery" -> callbackContext.success(
                JSONObject(gson.toJson(repository.advancedQuery(parse(args, HealthAdvancedQueryParameters::class.java), client, context)))
            )
            "setBackgroundJob" -> repository.setBackgroundJob(
                parse(args, BackgroundJobParameters::class.java),
                context.getString(R.string.background_notification_title),
                context.getString(R.string.background_notification_description),
                client, healthConnectHelper, alarmManagerHelper, activityTransitionHelper, context, onSuccess, onError
            )
            "updateBackgroundJob" -> repository.updateBackgroundJob(
                parse(args, UpdateBackgroundJobParameters::class.java), onSuccess, onError
            )
            "deleteBackgroundJob" -> repository.deleteBackgroundJob(
                args.getString(0), context, alarmManagerHelper, activityTransitionHelper, onSuccess, onError
            )
            "listBackgroundJobs" -> repository.listBackgroundJobs(
                { callbackContext.success(JSONObject(gson.toJson(it))) }, onError
            )
            "disconnectFromHealthConnect" -> repository.disconnectFromHealthConnect(client, onSuccess, onError)
            "openHealthConnect" -> repository.openHealthConnect(context, onSuccess, onError)
        }
    }

    /**
     * Args: the custom permissions, then the groups all, fitness, health and profile. Health
     * Connect's permission screen answers through onActivityResult.
     */
    private fun requestPermissions(args: JSONArray, callbackContext: CallbackContext) {
        // setPermissionVariables turns the custom permission list and the four groups into the
        // permission strings to ask for; Gson reads the first argument as an array of
        // HealthFitnessPermission.
        val permissions = repository.setPermissionVariables(
            gson.fromJson(args.getJSONArray(0).toString(), Array<HealthFitnessPermission>::class.java),
            group(args, 1), group(args, 2), group(args, 3), group(args, 4)
        )
        // Stored before the screen starts, so onActivityResult can find both the callback and the
        // set it must check.
        permissionsCallbackContext = callbackContext
        requestedPermissions = permissions
        // Health Connect's request contract builds the intent, and the screen's answer comes back
        // with PERMISSIONS_REQUEST_CODE.
        val intent = PermissionController.createRequestPermissionResultContract()
            .createIntent(cordova.context, permissions)
        cordova.startActivityForResult(this, intent, PERMISSIONS_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        val callbackContext = permissionsCallbackContext
        // Other request codes, or an answer with no pending request, are ignored.
        if (requestCode != PERMISSIONS_REQUEST_CODE || callbackContext == null) {
            return
        }
        // Cleared at once, so a repeated result for the same request is not answered twice.
        permissionsCallbackContext = null
        scope.launch {
            handle(callbackContext) {
                // resultCode is not consulted: success means every asked permission is granted
                // now, whether from this screen or earlier, and an empty ask set always succeeds.
                val granted = healthConnectClient(cordova.context).permissionController.getGrantedPermissions()
                if (granted.containsAll(requestedPermissions)) {
                    callbackContext.success()
                } else {
                    sendError(callbackContext, HealthFitnessError.PERMISSIONS_DENIED_ERROR)
                }
            }
        }
    }

    /**
     * inline lets block call suspend functions when handle is used inside a coroutine. A
     * HealthStoreException carries its own error; any other Exception, such as JSONException or a
     * Gson parse failure, becomes INVALID_ARGUMENTS_ERROR.
     */
    private inline fun handle(callbackContext: CallbackContext, block: () -> Unit) {
        try {
            block()
        } catch (e: HealthStoreException) {
            sendError(callbackContext, e.error)
        } catch (e: Exception) {
            sendError(callbackContext, HealthFitnessError.INVALID_ARGUMENTS_ERROR)
        }
    }

    /**
     * An unknown name gives null from fromName and then VARIABLE_NOT_AVAILABLE_ERROR through
     * handle.
     */
    private fun variable(args: JSONArray): HealthRecord = HealthRecord.fromName(args.getString(0))
        ?: throw HealthStoreException(HealthFitnessError.VARIABLE_NOT_AVAILABLE_ERROR)

    private fun group(args: JSONArray, index: Int): HealthFitnessGroupPermission =
        parse(args, HealthFitnessGroupPermission::class.java, index)

    /**
     * The object at index is turned back into text and parsed by Gson into type; index defaults to
     * 0, and group uses 1 to 4.
     */
    private fun <T> parse(args: JSONArray, type: Class<T>, index: Int = 0): T =
        gson.fromJson(args.getJSONObject(index).toString(), type)

    private fun sendError(callbackContext: CallbackContext, error: HealthFitnessError) {
        // The error payload is a JSON object holding the error's code and message.
        callbackContext.error(JSONObject().put("code", error.code).put("message", error.message))
    }

    companion object {
        /**
         * Matches the request code that onActivityResult checks.
         */
        private const val PERMISSIONS_REQUEST_CODE = 1

        /**
         * The names execute accepts; any other name gets false.
         */
        private val ACTIONS = setOf(
            "requestPermissions", "getLastRecord", "writeData", "advancedQuery", "setBackgroundJob",
            "updateBackgroundJob", "deleteBackgroundJob", "listBackgroundJobs", "disconnectFromHealthConnect",
            "openHealthConnect"
        )

        /**
         * The one place the plugin and the background service take their Health Connect client
         * from; on a device it is Health Connect's own.
         */
        var healthConnectClient: (Context) -> HealthConnectClient = { HealthConnectClient.getOrCreate(it) }
    }
}
