/*
 * Builds the quick-access home screen widget. onUpdate passes each widget id to updateAppWidget,
 * which loads the layout and attaches three click PendingIntents that open MainActivity with a
 * route extra of "vault", "generator" or "totp". The views are pushed to AppWidgetManager only
 * after all three buttons are wired. Each button uses its own request code because intents that
 * differ only in extras would otherwise match one PendingIntent.
 */
package com.dravetro.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.dravetro.app.R
import com.dravetro.app.presentation.MainActivity

/**
 * Widget d'accès rapide
 * ORDRE : PendingIntent → RemoteViews setOnClickPendingIntent → appWidgetManager.updateAppWidget()
 */
class DravetroWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Every id gets the same layout and targets; an empty array leaves all widgets untouched.
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {
        /**
         * Key under which each button stores its route string in the launch intent.
         */
        const val EXTRA_TARGET_ROUTE = "target_route"

        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            val views = RemoteViews(context.packageName, R.layout.widget_dravetro_quick)

            // ── Bouton Coffre ────────────────────────────────────────────────
            val vaultIntent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is required because a widget click starts the activity from outside any
                // activity task; CLEAR_TOP drops activities stacked above an existing
                // MainActivity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra(EXTRA_TARGET_ROUTE, "vault")
            }
            // FLAG_IMMUTABLE keeps the holder from filling in the intent, and FLAG_UPDATE_CURRENT
            // replaces the extras of a matching PendingIntent with this route.
            val vaultPendingIntent = PendingIntent.getActivity(
                context,
                REQ_CODE_VAULT,
                vaultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_btn_vault, vaultPendingIntent)

            // ── Bouton Générateur ─────────────────────────────────────────────
            val generatorIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra(EXTRA_TARGET_ROUTE, "generator")
            }
            val generatorPendingIntent = PendingIntent.getActivity(
                context,
                REQ_CODE_GENERATOR,
                generatorIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_btn_generator, generatorPendingIntent)

            // ── Bouton TOTP ───────────────────────────────────────────────────
            val totpIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra(EXTRA_TARGET_ROUTE, "totp")
            }
            val totpPendingIntent = PendingIntent.getActivity(
                context,
                REQ_CODE_TOTP,
                totpIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_btn_totp, totpPendingIntent)

            // ── Application — APRÈS avoir configuré tous les PendingIntents ──
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Keep these three values distinct. If two buttons shared a code, FLAG_UPDATE_CURRENT
         * would overwrite the route, and both buttons would open the route set last.
         */
        private const val REQ_CODE_VAULT      = 1001
        private const val REQ_CODE_GENERATOR  = 1002
        private const val REQ_CODE_TOTP       = 1003
    }
}
