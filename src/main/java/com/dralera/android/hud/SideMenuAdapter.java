/*
 * Lists command items in a side menu and runs the one that is tapped. onBindViewHolder chooses
 * which views to show from the item's type and hands the icon, title and extra views to a matching
 * ActionUtils binder. A tap starts an ActionTask with that item, which performs the action off the
 * main thread and shows any returned message as a toast. The gesture code, action type and
 * arguments given to the constructor describe the menu's own gesture, not a listed item. They are
 * passed on only to InvalidTargetActivity when an action's target cannot be resolved.
 */
package com.dralera.android.hud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralera.android.InvalidTargetActivity;
import com.dralera.android.R;
import com.dralera.android.allApps.AppCache;
import com.dralera.android.cache.ActionUtils;
import com.dralera.android.cache.CacheException;
import com.dralera.android.config.CommandItem;
import com.dralera.android.widget.DevStateView;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;

public final class SideMenuAdapter extends RecyclerView.Adapter {

    ArrayList<CommandItem> items;
    String gestureCode;
    int actionType;
    String actionArgs;

    public SideMenuAdapter(ArrayList<CommandItem> items, String gestureCode, int actionType, String actionArgs) {
        this.items = items;

        this.gestureCode = gestureCode;
        this.actionType = actionType;
        this.actionArgs = actionArgs;

        // Ids come from item hashCodes in getItemId, so each listed item needs a distinct hashCode
        // for RecyclerView to tell rows apart.
        setHasStableIds(true);
    }

    @Override
    public final long getItemId(int i) {
        return items.get(i).hashCode();
    }

    @SuppressWarnings ("unchecked")
    final class ActionTask extends AsyncTask {
        private boolean invalidTarget;
        private ArrayList<CommandItem> commands = new ArrayList<CommandItem>();
        private Context context;

        public ActionTask (Context context) {
            this.context = context;
        }

        private String runAction (CommandItem... params) {
            String msg = null;
            // This local holds the item's type. The intent below uses
            // SideMenuAdapter.this.actionType instead, so InvalidTargetActivity receives the menu
            // gesture's action, not the item's.
            int actionType = params[0].type;
            if(params[0].argument != null) {
                // Type 6 runs nothing here. It only loads a command list into commands, keyed by
                // the first comma-separated field of the argument, and returns a null msg.
                if(params[0].type == 6) {
                    String[] idMacro = params[0].argument.split(",");
                    if (idMacro.length > 0) {
                        // The first field must parse as a long, or parseLong throws. Only ids of
                        // zero or more load anything.
                        long id = Long.parseLong(idMacro[0]);
                        if (id != -101L && id != -102L && id != -103L && id >= 0L) {
                            // Path of the per-id preference file. Because its existence is checked
                            // first, only a list already stored under that name is read.
                            File f = new File("/data/data/" + context.getPackageName()
                                    + "/shared_prefs/" + idMacro[0] + ".xml");
                            if (f.exists()) { // Command list stored in shared_prefs
                                SharedPreferences mpref
                                        = context.getSharedPreferences(idMacro[0], Context.MODE_PRIVATE);
                                // The list is stored as JSON under primitive_cmds. A missing key
                                // leaves commands as the empty list it starts as.
                                String json = mpref.getString("primitive_cmds", null);
                                if(json != null) {
                                    commands = ActionUtils.jsonToActions(json);
                                }
                            }
                        }
                    }
                } else if(params[0].type != 7) {
                    try {
                        msg = ActionUtils.performAction(context, actionType, params[0].argument, null);
                    } catch (CacheException ce) {
                        invalidTarget = true;
                        Intent intent = new Intent(context, InvalidTargetActivity.class);
                        intent.putExtra("primitiveTarget",
                                true);
                        intent.putExtra("gestureCode",
                                gestureCode);
                        intent.putExtra("actionType", SideMenuAdapter.this.actionType);
                        intent.putExtra("actionArgs", actionArgs);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        ActionUtils.startActivityWithUnlock(context, intent, null);
                        ActionUtils.reportException(ce, null);
                    }
                }
            } else {
                // A null argument runs nothing. It is reported together with the item type, and
                // msg stays null.
                ActionUtils.reportException(new Exception(), "InvalidActionArg, " + actionType);
            }
            return msg;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // execute is always given a one-element CommandItem array from the click listener, so
            // the cast holds and only params[0] is used.
            return runAction((CommandItem[]) params);
        }

        @Override
        protected final void onPostExecute(Object result) {
            final String msg = (String) result;
            super.onPostExecute(msg);
            // No toast is shown for a null result. That covers type 6, type 7, a null argument, a
            // failed target, or an action that returned no message.
            if (msg != null) {
                Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                ActionUtils.makeToastSystemAlert(toast);
                toast.show();
            }
        }
    }


    public static final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView icon;
        public ImageView rightIcon;
        public TextView title;
        public DevStateView summary;

        public ItemViewHolder(View view, ImageView iconView, ImageView rightIconView, TextView titleView, DevStateView summaryView) {
            super(view);

            icon=iconView;
            rightIcon=rightIconView;
            title=titleView;
            summary=summaryView;
        }

        @Override
        public final void onClick(View view) {
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context c = new ContextThemeWrapper(viewGroup.getContext(), R.style.Theme_AppCompat);
        LayoutInflater inflater = LayoutInflater.from(c);
        View v = inflater.inflate(R.layout.hud_custom_side_menu_item_layout, viewGroup, false);
        final ImageView icon = (ImageView) v.findViewById(R.id.icon);
        final ImageView rightIcon = (ImageView) v.findViewById(R.id.right_icon);
        final TextView title = (TextView) v.findViewById(R.id.title);
        DevStateView summary = (DevStateView) v.findViewById(R.id.summary);
        return new ItemViewHolder(v, icon, rightIcon, title, summary);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int pos) {
        final ItemViewHolder h = (ItemViewHolder) viewHolder;
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The position is read at tap time rather than from the captured pos, so a row
                // that moved since binding still runs the item now at its place.
                int adapterPos = h.getAdapterPosition();
                // The task uses the tapped view's context to perform actions, show toasts and
                // start activities.
                ActionTask actionTask = new ActionTask(v.getContext());
                CommandItem command = items.get(adapterPos);
                actionTask.execute(new CommandItem[]{command});
            }
        });

        CommandItem command = items.get(pos);
        int commandType = command.type;
        String commandArgs = command.argument;
        byte[] commandIcon = command.icon;

        @SuppressWarnings ("ConstantConditions")
        Intent intent;
        // Most branches set the visibility of rightIcon and summary explicitly, because holders
        // are reused across item types. They then call the binder for that type. Types outside 0
        // to 10 bind nothing and leave the holder's views as they were.
        switch (commandType) {
            // Types 1 and 0 store an intent URI. A URI that fails to parse is reported, and the
            // row is bound with a null intent.
            case 1:
                h.rightIcon.setVisibility(View.GONE);
                h.summary.setVisibility(View.GONE);
                try {
                    intent = Intent.parseUri(commandArgs, 0);
                } catch (URISyntaxException use) {
                    ActionUtils.reportException(use, commandArgs);
                    intent = null;
                }
                // Type 1 binds with the item's own icon bytes. Type 0 below takes its icon and
                // label from the shared AppCache.
                ActionUtils.bindShortcutView(h.icon, null, h.title, intent, commandIcon);
                break;
            case 0:
                h.rightIcon.setVisibility(View.GONE);
                h.summary.setVisibility(View.GONE);
                try {
                    intent = Intent.parseUri(commandArgs, 0);
                } catch (URISyntaxException use) {
                    ActionUtils.reportException(use, commandArgs);
                    intent = null;
                }
                ActionUtils.bindIntentView(h.icon, null, h.title, intent,
                        AppCache.getInstance()
                                .iconResolver, AppCache.getInstance()
                                .labels);
                break;
            case 2:
                h.summary.setVisibility(View.GONE);
                h.rightIcon.setVisibility(View.VISIBLE);
                ActionUtils.bindToggleView(h.icon, h.rightIcon, h.title, commandArgs);
                break;
            case 3:
                h.rightIcon.setVisibility(View.GONE);
                h.summary.setVisibility(View.VISIBLE);
                ActionUtils.bindDevSettingView(h.icon, h.title, h.summary, commandArgs);
                break;
            case 4:
                h.rightIcon.setVisibility(View.GONE);
                h.summary.setVisibility(View.GONE);
                ActionUtils.bindMediaCtrlView(h.icon, h.title, commandArgs);
                break;
            case 5:
                h.rightIcon.setVisibility(View.GONE);
                h.summary.setVisibility(View.GONE);
                ActionUtils.bindUtilView(h.icon, h.title, commandArgs);
                break;
            case 6:
                h.summary.setVisibility(View.GONE);
                h.rightIcon.setVisibility(View.VISIBLE);
                ActionUtils.bindQuickMenuView(h.icon, h.rightIcon, h.title, commandArgs);
                break;
            case 7:
                // Only summary is hidden here. rightIcon is passed to bindSliderView with its
                // visibility unchanged.
                h.summary.setVisibility(View.GONE);
                ActionUtils.bindSliderView(h.icon, h.rightIcon, h.title, commandArgs);
                break;
            case 8:
                h.rightIcon.setVisibility(View.GONE);
                h.summary.setVisibility(View.GONE);
                ActionUtils.bindBatchView(h.icon, h.title, commandArgs);
                break;
            case 9:
                h.rightIcon.setVisibility(View.GONE);
                h.summary.setVisibility(View.GONE);
                ActionUtils.bindPimView(h.icon, h.title, commandArgs);
                break;
            case 10:
                h.rightIcon.setVisibility(View.GONE);
                h.summary.setVisibility(View.GONE);
                ActionUtils.bindSocialView(h.icon, h.title, commandArgs);
                break;
        }
    }

    @Override
    public final int getItemCount() {
        // A null list counts as empty.
        return items!=null ? items.size() : 0;
    }
}
