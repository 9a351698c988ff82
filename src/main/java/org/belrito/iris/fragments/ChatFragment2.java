/*
 * Shows one chat conversation (one-to-one, SMS, room group chat, group alias, broadcast or alert)
 * inside a parent MainFragment and drives its toolbar, compose area and options menu.
 * onViewCreated reads the MessageBean argument and refreshMessage resolves the stored copy, the
 * peer id and the chat type. After a short delay, setupViews binds the toolbar and compose views
 * and starts observing MessageListViewModel, whose lists reach the adapter through
 * onMessagesChanged. A ContentObserver registered in onStart with MessageCountManager and
 * RoomManager re-queries messages and refreshes room state as change URIs arrive. The options menu
 * is rebuilt from the chat type and room state, and text leaves through sendMessage to ApiClient.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.xsilibrary.calls.CallTarget;
import com.cisco.webexcalling.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ChatAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.calling.dialogs.CallDialogFragment;
import org.belrito.iris.crop.ImagePicker;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.Member;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.CallManager;
import org.belrito.iris.managers.ContactDirectory;
import org.belrito.iris.managers.FeatureGate;
import org.belrito.iris.managers.FeatureManager;
import org.belrito.iris.managers.MessageCountManager;
import org.belrito.iris.managers.PresenceManager2;
import org.belrito.iris.managers.PresenceRenderer;
import org.belrito.iris.managers.RoomManager;
import org.belrito.iris.model.ListItem;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.BrandingHelper;
import org.belrito.iris.util.FeatureFlags;
import org.belrito.iris.util.PreferenceUtils;
import org.belrito.iris.viewmodels.ContactViewModel;
import org.belrito.iris.viewmodels.MessageListViewModel;

/**
 * Fragment class that contains UI logic for group and one to one chat
 */
public class ChatFragment2 extends BaseFragment implements
        MenuItem.OnMenuItemClickListener, View.OnClickListener {

    /**
     * Logging tag passed to every Logger call in this class.
     */
    public static final String TAG = "s";

    /**
     * Last presence handed to showPresence, or a placeholder built by showPresenceState;
     * updateTitle shows the pending state while this is still null and renders it otherwise.
     */
    private PresenceBean presence;

    /**
     * Flag to enable/disable chat paging
     */
    private boolean pagingEnabled = false;

    /**
     * Enable send message flag
     */
    private boolean sendEnabled = true;

    /**
     * Current conversation bean. refreshMessage replaces it with the stored copy, and almost every
     * handler reads the sender, recipient or window id from it, so it has to be set before
     * setupViews and the menu code run.
     */
    private MessageBean message; // Bean obj of user selected conversation id

    /**
     * Search query that opened this chat.
     */
    private String queryString;

    /**
     * Action requested by the opener, read from the chatwindowBundle; the value "join" (any case)
     * makes the delayed setup call autoJoinRoom.
     */
    private String actionString;

    /**
     * Store service provider domain information
     */
    private String domain;

    /**
     * A GID unique to chat window
     */
    private String windowId;

    /**
     * Type of a chat, either it can be one to one or group chat
     */
    private String chatType;

    /**
     * Call target of the current conversation
     */
    private CallTarget callTarget;

    /**
     * Field to store contact ID of Single / Groupchat
     */
    private String peerId, displayName;

    /**
     * Status text of the contact
     */
    private String contactStatus;

    /**
     * Toolbar Title view and sub title
     */
    private TextView titleView, subtitleView, replyToView;

    private ImageView helpIcon, smsIcon, broadcastIcon;

    /**
     * Holds the input and send button; setupViews and refreshGroupChatState toggle it against
     * readOnlyView and the join layout, depending on chat type and room state.
     */
    private View composeView;

    /**
     * Strip that replaces the compose area when the chat cannot be written to; tapping it opens an
     * info dialog unless its listener is removed for broadcasts and alerts.
     */
    private View readOnlyView;

    private TextView readOnlyMessage;


    // Layout for joining in room
    private RelativeLayout webexJoinRoomLayout;
    /**
     * Button in the external room layout that opens the room URL from PresenceManager2 instead of
     * joining the room in the app.
     */
    private Button webexJoinButton;
    private TextView webexMeetingView, joinRoomButton;
    /**
     * Container of the in-app join button; setJoinRoomVisibility toggles it, and autoJoinRoom
     * clicks the button only while this container is visible.
     */
    private View joinRoomParent;

    /**
     * Message text field; its watcher enables sendButton, speech results replace its text, and
     * sendMessage clears it after each send.
     */
    private EditText messageInput;

    /**
     * TextView instance to indicate send message button
     */
    private TextView sendButton;

    /**
     * RecyclerView control list chat messages
     */
    private RecyclerView chatList;

    /**
     * Wrap-content layout manager for chatList, which scrollToBottom also uses to smooth-scroll
     * when the keyboard opens.
     */
    private LinearLayoutManager layoutManager;

    /**
     * Both view models are obtained with this fragment as scope, so they live as long as the
     * fragment and not the activity.
     */
    private MessageListViewModel viewModel;

    private ContactViewModel contactViewModel;

    /**
     * Toolbar of the parent fragment
     */
    private Toolbar toolbar;


    /**
     * Participants of the conversation shown in the subtitle
     */
    private ArrayList<Contact> participants;

    /**
     * Instance of chat Adapter
     */
    private ChatAdapter adapter;

    /**
     * List handed to the ChatAdapter constructor; after that, onMessagesChanged replaces the
     * adapter contents through clear and setItems.
     */
    private ArrayList<ListItem> items;

    /**
     * Display height in pixels, taken in onCreate and onConfigurationChanged; observeKeyboard
     * measures the keyboard against it.
     */
    private int screenHeight;
    /**
     * Keyboard-visibility stream built by subscribeLayout in onStart and disposed in onStop, which
     * also removes its layout listener.
     */
    private Disposable subscription;
    /**
     * Join request started from the join button; onDestroy disposes it if still running and hides
     * the progress it showed.
     */
    private Disposable joinSubscription;
    /**
     * Inflated chat layout; also the view whose layout changes are watched for the keyboard and
     * the anchor onCreateContextMenu recognises for the dialing menu.
     */
    private View rootView;

    /**
     * MessageCountManager singleton, fetched in onCreateView; refreshMessage reads the stored bean
     * from it and read state and deletions go through it.
     */
    private MessageCountManager messageStore;

    /**
     * Navigation click listener, built once on the first setupNavigation call and reused on every
     * later call.
     */
    private View.OnClickListener clickListener;

    // Message id to scroll to once the messages are loaded
    private String scrollToMsgId;

    /**
     * Content observer built in onCreateView and registered in onStart with both the message store
     * and RoomManager, so onCreateView has to run before onStart.
     */
    private ContentObserver contentObserver = null;
    /**
     * Handler bound to the looper of the thread that creates the fragment; it carries the delayed
     * view setup, the observer's callbacks and its delayed refresh, and onDestroyView drops all of
     * its pending work.
     */
    private Handler handler = new Handler();

    /**
     * The toolbar is taken from the parent MainFragment in setupViews and its clicks are routed to
     * onOptionsItemSelected there.
     */
    @Override
    protected void setupToolbar(Toolbar toolbar, NotifiableFragment fragment, Toolbar.OnMenuItemClickListener listener) {
        // Leave this method empty.
        // ChatFragment will be hosted by MainFragment that manages the UI.
    }

    /**
     * Returning false leaves the item unhandled here; toolbar clicks go to onOptionsItemSelected
     * through the listener set in setupViews.
     */
    @Override
    protected boolean handleMenuItem(MenuItem item) {
        // Leave this method empty.
        // ChatFragment will be hosted by MainFragment that manages the UI.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the fragment take part in the options menu; setupViews turns this off again when
        // the chat is opened from the messaging screen.
        setHasOptionsMenu(true);

        // Get the size of visible screen in the activity
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Starting height for keyboard detection; onConfigurationChanged updates it after
        // rotation.
        screenHeight = dm.heightPixels;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.chat_layout, container, false);

        // Passing the handler makes the observer's onChange run through that handler's looper.
        contentObserver = new ChatContentObserver(handler);
        messageStore = MessageCountManager.getInstance();
        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();

        if (messageStore != null) {
            // Registered under the class's simple name; onStop unregisters by the same key, so a
            // later registration with that key and the one in onStop concern the same entry.
            messageStore.registerObserver(ChatFragment2.class.getSimpleName(), contentObserver);
        }

        RoomManager.getInstance().registerObserver(contentObserver);

        // joinRoomButton stays null until the delayed setupViews has run, so the first start skips
        // this, and later starts bring the group chat layout up to date with the room state.
        if (joinRoomButton != null) {
            refreshGroupChatState();
        }
        // Builds the keyboard stream again, since onStop disposes it.
        subscribeLayout();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (messageStore != null) {
            // Message change callbacks stop while stopped; onStart registers them again.
            messageStore.unregisterObserver(ChatFragment2.class.getSimpleName());
        }

        // The room observer stays registered when the activity is finishing or a sign-out is in
        // progress, until onDestroy.
        if (getActivity() != null & !getActivity().isFinishing() && !((HomeScreenActivity) getActivity()).isSigningOut()) {
            RoomManager.getInstance().unregisterObserver(contentObserver);
        }

        // Disposing runs the emitter's cancellable, which removes the global layout listener from
        // rootView.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Screen tracking is sent before super so it is recorded even when the bundle below is
        // missing.
        Analytics.getInstance().trackScreen("Conversation Details");
        super.onViewCreated(view, savedInstanceState);
        // Both view models must exist before refreshMessage, which observes contactViewModel and
        // schedules the viewModel subscription.
        viewModel = ViewModelProviders.of(this).get(MessageListViewModel.class);
        contactViewModel = ViewModelProviders.of(this).get(ContactViewModel.class);
        Bundle data = getArguments();
        if (data != null) {
            // Without arguments nothing is set up: the message, chat type and delayed view setup
            // all come from refreshMessage.
            pagingEnabled = data.getBoolean("pagingEnabled", false);
            message = (MessageBean) data.getSerializable("messageBean");

            refreshMessage();
        }
    }

    /**
     * Resolves the conversation state from message: it prefers the stored copy, derives windowId,
     * domain, chatType and peerId, reads the opener's query and action from the chatwindowBundle,
     * starts observing the call target, and schedules setupViews plus the message subscription
     * after 210 ms. It needs messageStore and contactViewModel to be set, so it can only run after
     * onCreateView and the view model lookups.
     */
    private void refreshMessage() {
        MessageBean bean = messageStore.getMessage(message.getMsgId());
        if (bean != null) {
            // Override the type for SMS messages
            if ("SMS".equalsIgnoreCase(message.getCustomType())) {
                bean.setType(message.getCustomType());
            }

            message = bean;
        } else {
            // Copy of the argument bean used when the store has no entry for this message id.
            message = new MessageBean(message);
        }

        windowId = message.getWindowId();

        domain = message.getDomain();

        chatType = message.getType();

        // The peer is the other party: for a message sent by this user it is the recipient,
        // otherwise the sender.
        if (AppUtils.isSentByMe(message)) {
            peerId = message.getTo();
        } else {
            peerId = message.getFrom();
        }

        if ("groupchat".equalsIgnoreCase(chatType)) {
            // Group chats address the room: the room JID from PresenceManager2 when known, else
            // the window id; sendMessage and the room calls use this peerId.
            String mucJid = PresenceManager2.getInstance().getRoomJid(null, peerId);
            if (mucJid != null) {
                peerId = mucJid;
            } else {
                peerId = message.getWindowId();
            }
        }

        // The chatwindowBundle argument is expected to be present; its entries are read without a
        // null check.
        final Bundle args = getArguments().getBundle("chatwindowBundle");

        queryString = (String) args.get("queryString");
        actionString = (String) args.get("actionString");

        // Set the chatList to scroll down to the message id if a query string exists
        if (!TextUtils.isEmpty(queryString)) {
            // With a search query the list jumps to the matching message once; scrollToMessage
            // clears this id after its first use.
            scrollToMsgId = message.getMsgId();
        }

        if (!TextUtils.isEmpty(chatType)) {
            if ("groupalias".equalsIgnoreCase(chatType)
                    || "groupalert".equalsIgnoreCase(chatType)
                    || "groupbroadcast".equalsIgnoreCase(chatType)) {
                // Only these three group types keep a member list, and sendMessage attaches it as
                // recipients only when it is non-null.
                memberList = message.getMemberList();
            }
        }

        if (message != null) {
            String id;
            // Group chats resolve the call target from the other party (recipient if this user
            // sent the message, else the sender); other types use the contact id.
            if ("groupchat".equalsIgnoreCase(chatType)) {
                if (message.isSender()) {
                    id = message.getTo();
                } else {
                    id = message.getFrom();
                }
            } else {
                id = message.getContactId();
            }

            // The target is observed with this fragment as lifecycle owner, and callObserver
            // stores each value in callTarget for the call actions.
            contactViewModel.getCallTarget(id).observe(this, callObserver);
        }


        // Initialize view
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached during the 210 ms delay, so setup is skipped
                // when arguments or the activity are gone; onDestroyView also removes this pending
                // task.
                if (getArguments() != null && getActivity() != null) {
                    setupViews(getView());

                    // Subscribe
                    viewModel.getMessages(windowId).observe(ChatFragment2.this, messagesObserver);

                    // Auto join the room when requested
                    if (!TextUtils.isEmpty(actionString) && actionString.equalsIgnoreCase("join")) {
                        autoJoinRoom();
                    }
                }
            }
        }, 210);
        resetPaging();

        // Subscribes for room state at once when the room is already active.
        refreshRoomState();
    }

    /**
     * Room state is only subscribed for an active room; the null second argument is passed through
     * as is.
     */
    private void refreshRoomState() {
        // Subscribe for updates to room state
        if (RoomManager.getInstance().isRoomActive(peerId)) {
            RoomManager.getInstance().subscribeRoomState(peerId, null);
        }
    }

    /**
     * Binds toolbar views and listeners, configures compose, read-only and join layouts by chat
     * type, builds the adapter and list, and sets the title. It reads the parent's toolbar, so the
     * parent must be a MainFragment, and it runs from the delayed task scheduled by
     * refreshMessage.
     */
    public void setupViews(View rootView) {
        boolean isInMessaging = (getArguments() != null && getArguments().getBundle("chatwindowBundle")
                .getInt("fragmentId", -1) == 2009);

        // Cast assumes the parent fragment is a MainFragment; the toolbar belongs to it and is
        // shared with its other pages.
        toolbar = ((MainFragment) getParentFragment()).getToolbar();

        if (isInMessaging) {
            // Opened from the messaging screen (fragmentId 2009), the fragment leaves the options
            // menu and drives the toolbar menu itself: collapse any expanded action view, clear
            // the old items, inflate main_menu and prepare it directly.
            setHasOptionsMenu(false);

            // We need to reset the menu for fragment.
            toolbar.collapseActionView();

            if (toolbar.getMenu() != null) {
                toolbar.getMenu().clear();
            }

            toolbar.inflateMenu(R.menu.main_menu);
            onPrepareOptionsMenu(toolbar.getMenu());
        }

        // Every toolbar item click is routed to onOptionsItemSelected, in both the messaging and
        // the other case.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });

        // Title taps open the other party's profile and subtitle taps show participants, both
        // through onClick.
        titleView = toolbar.findViewById(R.id.toolbar_title);
        titleView.setOnClickListener(this);
        subtitleView = toolbar.findViewById(R.id.toolbar_subtitle);
        subtitleView.setOnClickListener(this);
        subtitleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        sendButton = rootView.findViewById(R.id.sendMessage);
        sendButton.setOnClickListener(this);
        // Starts disabled; only the text watcher below enables it.
        sendButton.setEnabled(false);

        composeView = rootView.findViewById(R.id.composeView);
        readOnlyView = rootView.findViewById(R.id.readOnlyView);
        readOnlyView.setOnClickListener(this);
        BrandingHelper.setGradientColor(getContext(), readOnlyView, R.color.IncomingChatBalloonBackground);

        helpIcon = rootView.findViewById(R.id.help);
        AppUtils.tintImage(helpIcon, R.color.PrimaryBackground);

        readOnlyMessage = rootView.findViewById(R.id.readOnlyMessage);

        messageInput = rootView.findViewById(R.id.messageComposeEdtText);
        BrandingHelper.applyTextColor(messageInput, R.color.PrimaryContentText);
        // Sentence capitalisation and multi-line input; the Enter handling further down depends on
        // this multi-line text type.
        messageInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        joinRoomParent = rootView.findViewById(R.id.joinRoomParent);
        joinRoomButton = rootView.findViewById(R.id.joinRoomButton);
        joinRoomButton.setTextColor(BrandingHelper.resolveColor(getContext(), R.color.TertiaryBackground));
        joinRoomButton.setText(R.string.join_room);

        joinRoomButton.setOnClickListener(this);

        webexJoinRoomLayout = rootView.findViewById(R.id.webexJoinRoomLayout);
        webexJoinButton = rootView.findViewById(R.id.webexJoinRoomButton);
        webexJoinButton.setTextColor(BrandingHelper.resolveColor(getContext(), R.color.PrimaryButtonReverse));
        webexJoinButton.setOnClickListener(this);

        webexMeetingView = rootView.findViewById(R.id.webex_meeting);

        BrandingHelper.applyPrimaryButtonColor(getActivity(), webexJoinButton);

        // sendEnabled can only go from true to false here, so once messaging or chat is found
        // disabled it stays false for the fragment's lifetime.
        if (sendEnabled) {
            sendEnabled = FeatureFlags.getInstance().isMessagingEnabled() && AppUtils.isChatEnabled();
        }

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty text enables sending, including spaces only; example: "  " enables
                // the button, but onClick trims it to empty and only logs.
                if (TextUtils.isEmpty(editable.toString()) || !sendEnabled) {
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setEnabled(true);
                }
            }
        });

        // Taps on the list background clear the adapter's selection in onClick; the media layout
        // and voice icon open media options and speech input.
        rootView.findViewById(R.id.list_content_view).setOnClickListener(this);
        rootView.findViewById(R.id.sendMediaLayout).setOnClickListener(this);
        rootView.findViewById(R.id.voiceCommandMsg).setOnClickListener(this);

        chatList = rootView.findViewById(R.id.chat_listView);
        int chatBckgrndColor = BrandingHelper.resolveColor(getContext(), R.color.ChatBackground);
        chatList.setBackgroundColor(chatBckgrndColor);

        broadcastIcon = this.rootView.findViewById(R.id.broadcast);
        items = new ArrayList<ListItem>();
        // The adapter receives the search query and this fragment, and starts from the items list.
        adapter = new ChatAdapter(getActivity(), items, queryString, this);

        layoutManager = new WrapContentLinearLayoutManager(getHostContext());
        // The list fills from the top; moving to the newest message is done by scrollToMessage
        // after each load.
        layoutManager.setStackFromEnd(false);
        chatList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state) {
                // Adds 60 pixels below the last item only. Example: with 25 items, only position
                // 24 gets the bottom offset.
                final int itemPosition = parent.getChildAdapterPosition(view);
                if (itemPosition == Objects.requireNonNull(parent.getAdapter()).getItemCount() - 1) {
                    outRect.bottom = 60;
                }
            }
        });

        chatList.setLayoutManager(layoutManager);

        chatList.setItemAnimator(new DefaultItemAnimator());
        chatList.addItemDecoration(new DividerItemDecoration(getContext(),
                R.drawable.chat_list_divider));

        // Item animator is configured below, after the adapter is attached.
        chatList.setAdapter(adapter);

        // Disable animation for Item Information View
        RecyclerView.ItemAnimator animator = chatList.getItemAnimator();
        // DefaultItemAnimator is a SimpleItemAnimator, so this branch runs; with change animations
        // off and zero change and move durations, item updates redraw in place without fading or
        // sliding.
        if (animator instanceof SimpleItemAnimator) {
            SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) animator;
            simpleItemAnimator.setSupportsChangeAnimations(false);

            // disabling transition animations on view change.
            simpleItemAnimator.setChangeDuration(0);
            simpleItemAnimator.setMoveDuration(0);
        }

        // Reply link used only in received broadcasts, coloured with the primary button colour.
        replyToView = rootView.findViewById(R.id.replyTo);
        replyToView.setTextColor(BrandingHelper.resolveColor(getContext(), R.color.PrimaryButton));

        resetPaging();
        // Must follow the toolbar and list setup, because updateTitle writes to titleView and
        // subtitleView and sets displayName, which the broadcast branch below uses.
        updateTitle(message);

        // Broadcast icon color
        AppUtils.tintImage(broadcastIcon, R.color.DimmedText);

        // Configure the compose area for the chat type
        if (!TextUtils.isEmpty(chatType)) {
            Logger.info(TAG, "Chat Type " + chatType);

            // One layout per chat type: SMS keeps compose with an SMS hint; chat and groupalias
            // show compose; broadcast and alert depend on who sent it; groupchat follows room
            // state; everything else is read-only. When the disableBroadcast resource is true,
            // broadcasts and alerts reach the final read-only branch.
            if ("SMS".equalsIgnoreCase(chatType)) {
                if (smsIcon != null) {
                    smsIcon.setVisibility(View.GONE);
                }

                messageInput.setHint(R.string.new_sms_message_hint);

                // SMS overrides the title set by updateTitle with the raw peer id and a fixed SMS
                // subtitle.
                titleView.setText(peerId);
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(getString(R.string.sms_message));
            } else if (chatType.equalsIgnoreCase("chat")
                    || chatType.equalsIgnoreCase("groupalias")) {
                readOnlyView.setVisibility(View.GONE);
                composeView.setVisibility(View.VISIBLE);
                messageInput.setHint(getString(R.string.chat_hint));

                broadcastIcon.setVisibility(View.GONE);
            } else if (chatType.equalsIgnoreCase("groupbroadcast")
                    && !getResources().getBoolean(R.bool.disableBroadcast)) {
                // For the sender of a broadcast, both the compose area and the read-only strip are
                // shown, with the broadcast hint and icon.
                if (AppUtils.isSentByMe(message)) {
                    readOnlyView.setVisibility(View.VISIBLE);
                    composeView.setVisibility(View.VISIBLE);
                    messageInput.setHint(getString(R.string.broadcast_hint));
                    broadcastIcon.setVisibility(View.VISIBLE);
                } else {
                    composeView.setVisibility(View.GONE);
                    readOnlyView.setVisibility(View.VISIBLE);
                    readOnlyView.setOnClickListener(null);
                    readOnlyMessage.setText(getString(R.string.one_way));
                    readOnlyMessage.setTextColor(BrandingHelper.resolveColor(readOnlyMessage.getContext(), R.color.DimmedText));

                    helpIcon.setVisibility(View.GONE);
                    // Receivers get a reply link naming the displayName from updateTitle, or the
                    // sender id when it is empty; startReply opens a one-to-one chat with that
                    // sender.
                    if (message != null && !TextUtils.isEmpty(message.getFrom())) {
                        replyToView.setText(String.format(getString(R.string.reply_to),
                                (!TextUtils.isEmpty(displayName) ? displayName : message.getFrom())));

                        replyToView.setVisibility(View.VISIBLE);
                        replyToView.setOnClickListener(this);
                    }
                }
            } else if (chatType.equalsIgnoreCase("groupalert")
                    && !getResources().getBoolean(R.bool.disableBroadcast)) {
                // Alerts differ from broadcasts: the sender sees compose only, and receivers get
                // the one-way text without a reply link.
                if (AppUtils.isSentByMe(message)) {
                    readOnlyView.setVisibility(View.GONE);
                    composeView.setVisibility(View.VISIBLE);
                    messageInput.setHint(getString(R.string.broadcast_hint));
                    broadcastIcon.setVisibility(View.VISIBLE);
                } else {
                    composeView.setVisibility(View.GONE);
                    readOnlyView.setVisibility(View.VISIBLE);

                    readOnlyMessage.setText(R.string.one_way);

                    readOnlyView.setOnClickListener(null);
                    readOnlyMessage.setTextColor(BrandingHelper.resolveColor(readOnlyMessage.getContext(), R.color.DimmedText));
                    helpIcon.setVisibility(View.GONE);
                }
            } else if (chatType.equalsIgnoreCase("groupchat")) {
                // Group chat layout depends on room state and is set in refreshGroupChatState,
                // which onStart also calls once the join button exists.
                refreshGroupChatState();
            } else {
                composeView.setVisibility(View.GONE);
                readOnlyView.setVisibility(View.VISIBLE);
                // Broadcasts and alerts only arrive here when disableBroadcast is set; for them
                // the strip is not clickable and the help icon is hidden.
                readOnlyView.setOnClickListener(("groupbroadcast".equalsIgnoreCase(chatType)
                        || "groupalert".equalsIgnoreCase(chatType)) ? null : this);

                readOnlyMessage.setText(getString(R.string.read_only));
                readOnlyMessage.setTextColor(BrandingHelper.resolveColor(readOnlyMessage.getContext(), R.color.DimmedText));

                helpIcon.setVisibility(("groupbroadcast".equalsIgnoreCase(chatType)
                        || "groupalert".equalsIgnoreCase(chatType)) ? View.GONE : View.VISIBLE);
            }
        }

        // Send the message with the Enter key
        if (AppUtils.isEnterKeySendEnabled()) {
            // The listener does not check the key action: pressing Enter sends, sendMessage clears
            // the text, the watcher disables the button, and the following key release finds the
            // button disabled and passes through.
            messageInput.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if ((sendButton.isEnabled()) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                sendButton.performClick();
                                return true;
                            } else {
                                return false;
                            }
                        }
                    }
            );

            // Editor actions from the soft keyboard get the listener built by AppUtils for this
            // input.
            messageInput.setOnEditorActionListener(AppUtils.createEditorActionListener(messageInput));
        }
    }


    /**
     * Presence is shown only for one-to-one "chat" conversations; with the presence feature off,
     * the subtitle is hidden.
     */
    private void showPresenceIfChat() {
        if (getActivity() != null && !TextUtils.isEmpty(chatType)) {
            if ("chat".equalsIgnoreCase(chatType)) {
                if (FeatureGate.getInstance().isPresenceEnabled(getActivity())) {
                    showPresence(presence);
                } else {
                    subtitleView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds the two floating menus: media options for the send-media icon (with "clear" hidden)
     * and call options for rootView or the call item. For the call menu, the bundle stored in the
     * view's R.id.data tag is put into each item's intent, where onMenuItemClick reads the
     * dialRoom flag.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater menuInflater = getActivity().getMenuInflater();
        Bundle bundle = null;

        if (v.getId() == R.id.sendMedia) {
            menu.setHeaderTitle(getString(R.string.send_media));

            menuInflater.inflate(R.menu.user_profile_menu, menu);
            menu.findItem(R.id.clear).setVisible(false);
        }
        if (v == rootView || v.getId() == R.id.action_call) {
            menuInflater.inflate(R.menu.dialing_service_menu, menu);
            bundle = (Bundle) v.getTag(R.id.data);
        }

        int menuItemCount = menu.size();
        // Every item gets this fragment as click listener; the intent is added only when a bundle
        // was found.
        for (int i = 0; i < menuItemCount; i++) {
            if (bundle != null) {
                Intent intent = new Intent();
                intent.putExtra("menuItemView", bundle);
                menu.getItem(i).setIntent(intent);
            }
            menu.getItem(i).setOnMenuItemClickListener(this);
        }
    }

    private void resetPaging() {
        boolean enabled = pagingEnabled;
    }

    /**
     * Sets the toolbar title and subtitle from the bean's contact, chat type and who sent it, then
     * updates the member subtitle. It returns early without an activity or while the fragment is
     * being removed.
     */
    private void updateTitle(MessageBean msgBean) {
        if (getActivity() == null) {
            return;
        }

        if (isRemoving()) {
            return;
        }

        if (!TextUtils.isEmpty(chatType)) {

            // The title's contact: for group chats the sender, otherwise the contact id.
            String contactId;
            // In group chats the sender names the room owner used in the title; other types use
            // the bean's contact id.
            if ("groupchat".equalsIgnoreCase(chatType)) {
                contactId = msgBean.getFrom();
            } else {
                contactId = msgBean.getContactId();
            }

            Contact contact = null;

            if (!TextUtils.isEmpty(contactId)) {
                contact = ContactDirectory.getInstance().getContactByJid(contactId);
            }

            // SMS contacts may lack a JID entry, so the contact id is then looked up as a phone
            // number.
            if (contact == null) {
                if ("SMS".equalsIgnoreCase(chatType)) {
                    contact = ContactDirectory.getInstance().getContactByNumber(msgBean.getContactId());
                }
            } else {
                // Status text is cleared when the contact has no presence info, but left as before
                // when no contact is found.
                if (contact.getPresenceInfo() != null) {
                    contactStatus = contact.getPresenceInfo().getStatusText();
                } else {
                    contactStatus = null;
                }
            }

            // displayName is a field: when no contact is found it keeps an earlier name, and falls
            // back to the contact id only when still empty.
            if (contact != null) {
                displayName = AppUtils.getDisplayName(contact);
            }

            if (TextUtils.isEmpty(displayName)) {
                displayName = msgBean.getContactId();
            }

            // In paging mode the title is left alone; the member subtitle below is still updated.
            if (!pagingEnabled) {
                subtitleView.setVisibility(View.GONE);

                if (chatType.equalsIgnoreCase("groupalias")) {
                    titleView.setText(getString(R.string.group_messaging));
                    subtitleView.setVisibility(View.GONE);
                } else if (chatType.equalsIgnoreCase("groupbroadcast")
                        || chatType.equalsIgnoreCase("groupalert")) {
                    // The broadcast sender sees "company broadcast" or "broadcast" as title and a
                    // subtitle saying whether replies are allowed; receivers see the sender's name
                    // and status.
                    if (AppUtils.isSentByMe(msgBean)) {
                        if (AppUtils.isCompanyBroadcast(msgBean.getTo())) {
                            titleView.setText(getString(R.string.company_broadcast));
                        } else {
                            titleView.setText(getString(R.string.broadcast));
                        }

                        subtitleView.setVisibility(View.VISIBLE);

                        if (msgBean != null && msgBean.getType().equalsIgnoreCase("groupbroadcast")) {
                            subtitleView.setText(R.string.broadcast_with_reply);
                        } else {
                            subtitleView.setText(R.string.broadcast_one_way_message);
                        }
                    } else {
                        titleView.setText(displayName);

                        if (!TextUtils.isEmpty(contactStatus)) {
                            subtitleView.setText(contactStatus);
                            subtitleView.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (msgBean.getType().equalsIgnoreCase("groupchatad")) {
                    // This check reads the bean's own type, so a "groupchatad" bean gets the group
                    // chat title whatever chatType holds.
                    titleView.setText(getString(R.string.group_chat));
                    subtitleView.setVisibility(View.GONE);
                } else if ("groupchat".equalsIgnoreCase(chatType)) {
                    // The room owner sees "my room"; others see the owner's displayName formatted
                    // into the room title.
                    if (contactId.equalsIgnoreCase(ApiClient.getInstance().getUserJid())) {
                        titleView.setText(getString(R.string.my_room));
                    } else {
                        titleView.setText(String.format(getString(R.string.others_room), displayName));
                    }
                } else {
                    titleView.setText(displayName);

                    // Show the presence state
                    if (presence == null) {
                        showPresenceState(PresenceBean.PresenceState.PRESENCE_PENDING);
                    } else {
                        showPresence(presence);
                    }
                }
            }
        }

        // Runs even in paging mode and for every chat type; updateMemberSubtitle itself returns
        // when chatType is empty.
        updateMemberSubtitle(msgBean);
    }


    /**
     * Lists up to two participant names in the subtitle and counts the rest. Names show for
     * groupalias, and for broadcasts and alerts this user sent that are not company broadcasts.
     * participants is rebuilt on each call and later passed to the member list screens.
     */
    public void updateMemberSubtitle(MessageBean message) {
        if (!TextUtils.isEmpty(chatType)) {
            String subTitle = "";
            boolean nameEnabled = chatType.equalsIgnoreCase("groupalias");
            if (!nameEnabled) {
                if (chatType.equalsIgnoreCase("groupbroadcast")
                        || chatType.equalsIgnoreCase("groupalert")) {
                    // Company broadcasts never list names.
                    nameEnabled = !AppUtils.isCompanyBroadcast(message.getTo());
                }

                if (nameEnabled) {
                    // If this message is not sent by this user and this is a broadcast, do not show participants
                    if (!AppUtils.isSentByMe(message)) {
                        nameEnabled = false;
                    }
                }
            }

            if (nameEnabled) {
                // participants is cleared and refilled, so repeated calls do not pile up entries.
                List<Member> participantList = message.getMemberList();

                if (participants == null) {
                    participants = new ArrayList<Contact>();
                } else {
                    participants.clear();
                }

                if (participantList != null) {
                    int count = 0;
                    String shortName;
                    for (int i = 0; i < participantList.size(); i++) {
                        String jid = participantList.get(i).getJid();
                        // This user's own JID is left out of both the names and the participants
                        // list.
                        if (!jid.equalsIgnoreCase(ApiClient.getInstance().getUserJid())) {
                            Contact contact = ContactDirectory.getInstance().getContactByJid(jid);
                            // Lookup by JID, then by contact id, then a bare Contact holding the
                            // JID, so every member other than this user ends up in participants.
                            if (contact == null) {
                                contact = ContactDirectory.getInstance().getContactById(jid);
                            }

                            // If the contact is not found create a contact entity and use this for display
                            if (contact == null) {
                                contact = new Contact();
                                contact.setContactId(jid);
                                contact.setJid(jid);
                            }

                            contact.getFirstName();

                            shortName = AppUtils.getShortDisplayName(contact, true);
                            // Only the first two names go into the text, using the JID when the
                            // short name is empty.
                            if (count < 2) {
                                if (count > 0) {
                                    subTitle = subTitle + ", ";
                                }

                                if (!TextUtils.isEmpty(shortName)) {
                                    subTitle = subTitle + shortName;
                                } else {
                                    subTitle = subTitle + jid;
                                }
                                count++;
                            }

                            participants.add(contact);
                        }
                    }

                    // Example: members A, B, C, D besides this user give "A, B" and a remaining
                    // count of 2, formatted by group_name_more_user; with two members, no count is
                    // added.
                    if (participants.size() - 2 > 0) {
                        subTitle = String.format(getString(R.string.group_name_more_user), subTitle, String.valueOf(participants.size() - 2));
                    }
                }
            }

            // An empty result leaves the current subtitle untouched, so title-based subtitles stay
            // visible.
            if (subtitleView != null && !TextUtils.isEmpty(subTitle)) {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(subTitle);
                ((HomeScreenActivity) getActivity()).applyTextSize(subtitleView, titleView);
            }
        }
    }

    /**
     * Members of a group alias, alert or broadcast, set in refreshMessage and sent with each
     * outgoing message as recipients.
     */
    private List<Member> memberList;

    @Override
    public void onPresenceRefresh(boolean result) {
        // Presence refreshes only redraw the subtitle of a one-to-one chat.
        showPresenceIfChat();
    }

    /**
     * Receives each message list from MessageListViewModel, subscribed in the delayed setup.
     */
    private final Observer<List<ListItem>> messagesObserver = new Observer<List<ListItem>>() {
        @Override
        public void onChanged(@Nullable List<ListItem> messages) {
            onMessagesChanged(messages);
        }
    };

    /**
     * Replaces the adapter contents with the new list, scrolls after layout, and marks the window
     * read. After onDestroy sets adapter to null, calls do nothing. An empty or null list clears
     * the adapter and touches no read state.
     */
    public void onMessagesChanged(final List<ListItem> messages) {
        if (adapter != null) {
            int totalCount = adapter.getItemCount();
            adapter.clear();

            if (messages != null && messages.size() > 0) {
                onBeforeItemsLoaded();
                adapter.setItems(messages);
                adapter.notifyDataSetChanged();
                // Posting defers scrolling until the list has laid out the new items.
                chatList.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollToMessage(messages);
                    }
                });

                CallDialogFragment fragment = (CallDialogFragment) getActivity().getSupportFragmentManager()
                        .findFragmentByTag("calldialogfragment");
                // The read state is set to 2 only when no call dialog is showing over the chat,
                // and the window has unread messages.
                if (getActivity() != null && !getActivity().isFinishing() && (fragment == null
                        || fragment.getDialog() == null
                        || !fragment.getDialog().isShowing())
                        && message != null && MessageCountManager.getInstance().getUnreadCount(message.getWindowId()) > 0) {
                    // The window is marked read in the store and in the messaging list fragment,
                    // when present, so both show the same state.
                    messageStore.updateReadState(message.getWindowId(), MessageBean.STATE_READ);

                    MessagingFragment messagingFragment = (MessagingFragment) getActivity().getSupportFragmentManager()
                            .findFragmentByTag(MessagingFragment.TAG);
                    if (messagingFragment != null) {
                        messagingFragment.updateReadState(message.getWindowId(), MessageBean.STATE_READ);
                    }
                }
            }
        }
    }

    /**
     * Scrolls once to the searched message if one is pending, otherwise to the newest. Example: 30
     * items and no pending id scroll to position 29.
     */
    private void scrollToMessage(final List<ListItem> messages) {
        if (messages.size() > 0) {
            if (scrollToMsgId != null) {
                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i) instanceof MessageBean) {
                        if (((MessageBean) messages.get(i)).getMsgId().equals(scrollToMsgId)) {
                            adapter.notifyDataSetChanged();
                            chatList.scrollToPosition(i);
                            break;
                        }
                    }
                }
                // Cleared even when no item matched, so later list updates fall back to the newest
                // message.
                scrollToMsgId = null;
            } else {
                chatList.scrollToPosition(messages.size() - 1);
            }
        }
    }

    private final Observer<MessageBean> messageObserver = new Observer<MessageBean>() {
        @Override
        public void onChanged(@Nullable MessageBean bean) {
            handleMessage(bean);
        }

        public void handleMessage(@Nullable MessageBean bean) {
            if (bean != null) {
                message = bean;
                refreshMessage();
            }
        }
    };

    /**
     * Stores the call target that every call, room dial and menu visibility check in this class
     * reads; until the first value arrives callTarget is null.
     */
    private final Observer<CallTarget> callObserver = new Observer<CallTarget>() {
        @Override
        public void onChanged(@Nullable CallTarget target) {
            handleCallTarget(target);
        }

        public void handleCallTarget(@Nullable CallTarget target) {
            callTarget = target;
            AppUtils.updateCallTarget(callTarget);
        }
    };


    /**
     * Click dispatch for toolbar, compose, list and join views; list rows reach it through the
     * adapter, which was given this fragment.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // For group chats, an ongoing room call offers call options flagged dialRoom,
            // otherwise the room is dialled with type 1; other chats place a type 1 call to the
            // target.
            case R.id.action_call:
                // Based on chat type, establish the voice call
                if (chatType.equalsIgnoreCase("groupchat")) {
                    boolean isOngoingRoomCall = CallManager.getInstance().isOngoingRoomCall(callTarget);
                    if (isOngoingRoomCall) {
                        Bundle args = new Bundle();
                        args.putBoolean("dialRoom", true);
                        AppUtils.showCallOptions(this, view, args);
                    } else {
                        CallManager.getInstance().dialRoom(getActivity(), callTarget, 1);
                    }
                } else {
                    CallManager.getInstance().call(getActivity(), callTarget, 1);
                }
                break;

            // A tap on the list background or on a row area clears the adapter's selection.
            case R.id.list_content_view:
            case R.id.incoming_root:
            case R.id.baloonRootItem:
            case R.id.timeGap:
            case R.id.roomInfoView:
                if (adapter != null) {
                    adapter.clearSelection();
                }
                break;
            case R.id.chatProfile:
                // Profile icons carry their MessageBean as view tag.
                openParticipant((MessageBean) view.getTag());
                break;

            // The error icon's tag holds the failed MessageBean that showResendDialog sends again.
            case R.id.msgSendErrorImg:
                showResendDialog(view);
                break;

            case R.id.toolbar_subtitle:
                Logger.debug(TAG, "Onclick of toolbar Subtitle to show Participants");
                showParticipants();
                break;

            case R.id.toolbar_title:
                // The other party is the recipient when this user sent the message, otherwise the
                // sender.
                openProfileAsync(message.isSender() ? message.getTo() : message.getFrom());
                break;

            case R.id.replyTo:
                startReply();
                break;

            case R.id.sendMedia:
                Logger.debug(TAG, "Onclick of Camera Icon");
                AppUtils.showMediaOptions(this, view);
                break;

            case R.id.voiceCommandMsg:
                Logger.debug(TAG, "Onclick of Voice Icon");
                // Asks the speech recogniser for up to five free-form English results under
                // request code 1234; onActivityResult takes the first result.
                Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(
                        R.string.speak_now));
                speechIntent
                        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                speechIntent
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
                speechIntent
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");

                this.startActivityForResult(speechIntent, 1234);
                break;

            case R.id.sendMediaLayout:
                // The layout passes its inner sendMedia icon as anchor, the same anchor that a
                // direct icon tap uses.
                AppUtils.showMediaOptions(this, view.findViewById(R.id.sendMedia));
                break;

            case R.id.readOnlyView:
                ((BaseActivity) getActivity()).showInfoDialog(getString(R.string.read_only_chat),
                        getString(R.string.read_only_message));
                break;

            case R.id.sendMessage:
                // get message
                String msg = messageInput.getText().toString();
                // Whitespace-only text is not sent and the input is left as it was.
                if (msg.trim().length() > 0) {
                    // Send Message
                    sendMessage(msg, null);
                } else {
                    Logger.debug(TAG, "Empty chat messages are ignored.");
                }
                break;

            case R.id.joinRoomButton:
                Logger.debug(TAG, "Onclick of Join Room");
                // Initially set toTarget based on the sender
                String joinJid = message.isSender() ? message.getTo() : message.getFrom();
                // With room state 1, the room is joined in the app with a progress indicator; any
                // other state opens the room URL or shows a toast when there is none.
                if (PresenceManager2.getInstance().getRoomState(joinJid) == 1) {
                    joinRoomButton.setVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.joining_room);

                    // RoomManager receives the other party's JID and the room JID held in peerId.
                    Observable<?> joinObservable =
                            RoomManager.getInstance().joinRoom(getActivity(), joinJid, peerId, null);
                    AppUtils.showProgress(getActivity(), "");
                    // Success only hides progress. The error callback keeps a failed join from
                    // being an unhandled stream error and restores the join UI. A join still
                    // pending when the chat is destroyed is disposed there.
                    joinSubscription = joinObservable.subscribe(
                            v -> onJoinRoomSuccess(v),
                            e -> onJoinRoomError(e)
                    );
                } else {
                    // Without an in-app room, the link from PresenceManager2 is opened.
                    String roomUrl = PresenceManager2.getInstance().getRoomUrl(null, joinJid);
                    if (!TextUtils.isEmpty(roomUrl)) {
                        AppUtils.openUrl(roomUrl);
                    } else {
                        Logger.debug(TAG, "Webex url is empty");
                        AppUtils.showToast(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
                    }
                }
                break;

            case R.id.webexJoinRoomButton:
                Logger.debug(TAG, "Onclick of Webex Metting Room");
                // Initially set toTarget based on the sender
                String webexJid = message.isSender() ? message.getTo() : message.getFrom();
                // Opens the external room link for the other party, or shows a toast when it is
                // empty.
                String roomUrl = PresenceManager2.getInstance().getRoomUrl(null, webexJid);
                if (!TextUtils.isEmpty(roomUrl)) {
                    AppUtils.openUrl(roomUrl);
                } else {
                    Logger.debug(TAG, "Webex url is empty");
                    AppUtils.showToast(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Only hides progress; the compose area is switched later by refreshGroupChatState, which runs
     * from onStart and from the observer's room list update.
     */
    private static void onJoinRoomSuccess(Object value) throws Exception {
        AppUtils.hideProgress();
    }

    /**
     * Shows an error toast, ends the progress, and when the room is still not active shows the
     * join layout again with its label reset from "joining".
     */
    private void onJoinRoomError(Object t) throws Exception {
        AppUtils.showToast(getActivity(), getString(R.string.unable_to_process), Toast.LENGTH_LONG);
        AppUtils.hideProgress();

        if (!RoomManager.getInstance().isRoomActive(peerId)) {
            composeView.setVisibility(View.GONE);
            setJoinRoomVisibility(View.VISIBLE);
            joinRoomButton.setText(R.string.join_room);
        }
    }

    @Override
    public int[] getVisibleMenuIds() {
        // Five ids: call, fetch new messages, copy and email room invitation, and cancel.
        return new int[]{R.id.action_call, R.id.get_new_msg, R.id.action_copy_my_room_invitation,
                R.id.action_email_my_room_invitation, R.id.cancel};
    }

    /**
     * Sets visibility, titles and descriptions of menu items from chat type, room state and call
     * target. It runs from the framework, from setupViews and from refreshMenu, reads message
     * without a null check, and leaves menus that lack the call item untouched. Room state comes
     * from the other party's JID for group chats, otherwise from the contact id.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        String jid = null;
        // Initially set toTarget based on the sender
        if ("groupchat".equalsIgnoreCase(message.getType())) {
            jid = message.isSender() ? message.getTo() : message.getFrom();
        } else {
            jid = message.getContactId();
        }

        int mucState = PresenceManager2.getInstance().getRoomState(jid);

        MenuItem action_call = menu.findItem(R.id.action_call);
        if (action_call == null) {
            return;
        }
        // Group chats swap in the room call icon and description before super prepares the menu.
        MenuItemCompat.setContentDescription(action_call, getString(R.string.call));

        if (!TextUtils.isEmpty(chatType)) {
            if (chatType.equalsIgnoreCase("groupchat")) {
                action_call.setIcon(R.drawable.action_top_nav_call_room_icon);
                MenuItemCompat.setContentDescription(action_call, getString(R.string.call_room));
            }
        }

        super.onPrepareOptionsMenu(menu);

        // Delete is always shown in red; an active room in state 1 hides it further down.
        MenuItem delete = menu.findItem(R.id.delete_chat);

        SpannableString title = new SpannableString(getString(R.string.delete));
        int color = BrandingHelper.resolveColor(getContext(), R.color.SymbolicRed);
        title.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
        delete.setTitle(title);
        delete.setVisible(true);

        MenuItem view_participants = menu.findItem(R.id.action_view_participants);
        MenuItemCompat.setContentDescription(view_participants, getString(R.string.view_participants));

        MenuItem viewProfile = menu.findItem(R.id.action_profile);
        // The generic profile item stays hidden; per-type view_profile items are shown instead.
        viewProfile.setVisible(false);
        MenuItemCompat.setContentDescription(viewProfile, getString(R.string.profile));

        String userId = ApiClient.getInstance().getUserJid();
        if (!TextUtils.isEmpty(chatType)) {
            // Groupchatad beans not sent by this user (or with no sender) get a call button: with
            // the rooms feature, the target must be callable and the room in state 1; without it,
            // the target must be callable and its room dialable.
            if (chatType.equalsIgnoreCase("groupchatad")
                    && (message.getFrom() == null || (message.getFrom() != null
                    && !message.getFrom().equalsIgnoreCase(userId)))) {
                if (AppUtils.isRoomsFeatureEnabled()) {
                    action_call.setVisible(PresenceManager2.getInstance().canCall(callTarget) && mucState == 1);
                } else {
                    action_call.setVisible(PresenceManager2.getInstance().canCall(callTarget)
                            && PresenceManager2.getInstance().canDialRoom(callTarget));
                }
            } else if (chatType.equalsIgnoreCase("chat")) {
                // The action_mark item reads "join room" for room JIDs and "call room" otherwise,
                // and shows when the rooms feature is on with state 1, or off with a dialable
                // room.
                MenuItem join = menu.findItem(R.id.action_mark);

                join.setTitle(AppUtils.isRoomJid(jid) ? getString(R.string.join_room) : getString(R.string.call_room));

                if (AppUtils.isRoomsFeatureEnabled() && mucState == 1) {
                    join.setVisible(true);
                } else if (!AppUtils.isRoomsFeatureEnabled() && PresenceManager2.getInstance().canDialRoom(callTarget)) {
                    join.setVisible(true);
                } else {
                    join.setVisible(false);
                }

                if (CallManager.getInstance().isVideoCallEnabled()) {
                    menu.findItem(R.id.action_video_call).setVisible(true);
                } else {
                    menu.findItem(R.id.action_video_call).setVisible(false);
                }

                menu.findItem(R.id.view_profile).setVisible(true);
                menu.findItem(R.id.get_new_msg).setVisible(false);
                menu.findItem(R.id.cancel).setVisible(false);
                action_call.setVisible(true);

                // Shared content appears only with content sharing and the hub available, the
                // parent on page 0, and the HUB_ENABLED preference on (default true).
                if (AppUtils.isContentSharingSupported() && FeatureManager.getInstance().isHubAvailable()) {
                    if (((MainFragment) getParentFragment()).getSelectedPage() == 0
                            && PreferenceUtils.getBoolean("HUB_ENABLED", true)) {
                        menu.findItem(R.id.shared_content).setVisible(true);
                    }
                }

                // action_new_broadcast doubles as the room item: state 2 shows "join room", state
                // 1 shows "leave room" if that room is active and "join room" if not, and any
                // other state hides it; onOptionsItemSelected follows the same states.
                MenuItem broadcast = menu.findItem(R.id.action_new_broadcast);
                broadcast.setVisible(true);

                if (mucState == 2) {
                    broadcast.setTitle(getString(R.string.join_room));
                } else if (mucState == 1) {
                    Logger.debug(TAG, "MyRoom is enabled showing Join Room option");
                    String groupChatJid = message.isSender() ? message.getTo() : message.getFrom();
                    String roomJid = PresenceManager2.getInstance().getRoomJid(null, groupChatJid);
                    if (RoomManager.getInstance().isRoomActive(roomJid)) {
                        Logger.debug(TAG, "Room is Active setting menu item name to - Leave Room");
                        broadcast.setTitle(getString(R.string.menu_leave_room));
                    } else {
                        Logger.debug(TAG, "Room is not Active setting menu item name to - Join Room");
                        broadcast.setTitle(getString(R.string.join_room));
                    }
                } else {
                    Logger.debug(TAG, "MyRoom is disabled hiding Join Room option");
                    broadcast.setVisible(false);
                }

            } else if (chatType.equalsIgnoreCase("groupbroadcast")
                    || chatType.equalsIgnoreCase("groupalert")) {
                // Senders see participants unless it is a company broadcast; receivers get the
                // sender's profile; broadcasts and alerts never show the call button.
                if (!AppUtils.isCompanyBroadcast(peerId) && AppUtils.isSentByMe(message)) {
                    view_participants.setVisible(true);
                }

                if (!AppUtils.isSentByMe(message)) {
                    menu.findItem(R.id.view_profile).setVisible(true);
                }

                action_call.setVisible(false);
            } else if (chatType.equalsIgnoreCase("groupchat")) {
                // A group chat can be called only with a callable target and room state 1.
                action_call.setVisible(PresenceManager2.getInstance().canCall(callTarget) && mucState == 1);
            } else {
                action_call.setVisible(true);
            }

            // Second pass by type: group aliases show participants and hide calling; group chats
            // hide fetch and set room items.
            if (chatType.equalsIgnoreCase("groupalias")) {
                view_participants.setVisible(true);
                action_call.setVisible(false);
            } else if (chatType.equalsIgnoreCase("groupchat")) {
                menu.findItem(R.id.get_new_msg).setVisible(false);

                // In this user's own room, the guest join link item needs rooms enabled, the guest
                // client enabled, a non-empty link and state 1; all four must hold.
                if (!TextUtils.isEmpty(jid)
                        && jid.equalsIgnoreCase(ApiClient.getInstance().getUserJid())) {
                    String roomLink = RoomManager.getInstance().getGuestJoinLink();

                    MenuItem mRoomLink = menu.findItem(R.id.action_copy_guest_join_link);

                    ConfigDetailsBean configDetail = AppUtils.getConfigDetails();
                    boolean isRoomEnabled = PresenceManager2.getInstance().isRoomsEnabled();

                    if (isRoomEnabled && configDetail.isGuestClientEnabled()
                            && !TextUtils.isEmpty(roomLink)
                            && 1 == mucState) {
                        Logger.debug(TAG, "Rooms support is enabled");
                        mRoomLink.setVisible(true);
                    } else {
                        mRoomLink.setVisible(false);
                    }
                } else {
                    Contact contact = null;
                    if (jid != null) {
                        contact = ContactDirectory.getInstance().getContactByJid(jid);
                        if (contact == null) {
                            contact = ContactDirectory.getInstance().getContactById(jid);
                        }
                    }

                    menu.findItem(R.id.view_profile).setVisible(true);

                    MenuItem call = menu.findItem(R.id.menu_call);

                    // Call and chat items name the owner only when both first and last names are
                    // non-empty. Example: "Call" becomes "Call First Last"; with either name empty
                    // it stays "Call".
                    if (contact != null && !TextUtils.isEmpty(contact.getFirstName())
                            && !TextUtils.isEmpty(contact.getLastName())) {
                        call.setTitle(getString(R.string.menu_call) + " " + contact.getFirstName() + " " + contact.getLastName());
                    } else {
                        call.setTitle(getString(R.string.menu_call));
                    }
                    call.setVisible(true);

                    MenuItem chat = menu.findItem(R.id.menu_chat);

                    if (contact != null && !TextUtils.isEmpty(contact.getFirstName())
                            && !TextUtils.isEmpty(contact.getLastName())) {
                        chat.setTitle(getString(R.string.chat) + " " + contact.getFirstName() + " " + contact.getLastName());
                    } else {
                        chat.setTitle(getString(R.string.chat));
                    }

                    chat.setVisible(true);
                }

                // In an active room with state 1, participants and leave are shown and delete is
                // hidden.
                if (RoomManager.getInstance().isRoomActive(peerId) && mucState == 1) {
                    menu.findItem(R.id.action_view_participants).setVisible(true);
                    menu.findItem(R.id.action_leave_room).setVisible(true);
                    delete.setVisible(false);
                }
            }

            if (chatType.equalsIgnoreCase("SMS")) {
                menu.findItem(R.id.menu_sms_action_profile).setVisible(true);
            }

            // The call item gets an ImageView action view with the item's id, so a tap reaches
            // onClick under R.id.action_call and a long press can be handled. Long press places
            // call type 4097 for non-group chats, dials the room with type 4097 when the rooms
            // feature is off, and otherwise does nothing.
            if (action_call.isVisible() && (action_call.getIcon() != null)) {
                ImageView imageView = new ImageView(getActivity());
                imageView.setId(action_call.getItemId());
                imageView.setImageDrawable(action_call.getIcon());
                imageView.setContentDescription(getString(R.string.call));

                if (!TextUtils.isEmpty(chatType)) {
                    if (chatType.equalsIgnoreCase("groupchat")) {
                        imageView.setContentDescription(getString(R.string.call_room));
                    }
                }

                action_call.setActionView(imageView);
                action_call.getActionView().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!chatType.equalsIgnoreCase("groupchat")) {
                            CallManager.getInstance().call(getActivity(), callTarget, 4097);
                        } else if (!AppUtils.isRoomsFeatureEnabled()) {
                            CallManager.getInstance().dialRoom(getActivity(), callTarget, 4097);
                        }

                        return true;
                    }
                });
                action_call.getActionView().setOnClickListener(this);
            }
        }
    }

    /**
     * The back listener is built once; on tablets it first marks the messaging detail pane closed,
     * then navigates back.
     */
    @Override
    protected void setupNavigation(boolean showBack, final int imageResId, final View.OnClickListener listener) {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getResources().getBoolean(R.bool.isTablet)) {
                        MessagingFragment fragment =
                                (MessagingFragment) getActivity().getSupportFragmentManager().findFragmentByTag(MessagingFragment.TAG);
                        if (fragment != null) {
                            fragment.setDetailClosed(true);
                        }
                    }

                    ((HomeScreenActivity) getActivity()).navigateBack(false);
                }
            };
        }

        // -1 is passed as icon when the app hides the navigation icon, otherwise the arrow
        // drawable.
        if (AppUtils.hidesNavigationIcon()) {
            ((HomeScreenActivity) getActivity()).setNavigationState(showBack, clickListener, -1);
        } else {
            ((HomeScreenActivity) getActivity()).setNavigationState(showBack, clickListener, R.drawable.action_top_nav_arrow);
        }
    }

    /**
     * Handles toolbar and options items; most room items resolve the room from the other party's
     * JID, and unknown ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_profile:
            case R.id.view_profile:
                openProfileAsync(message.isSender() ? message.getTo() : message.getFrom());
                return true;

            case R.id.get_new_msg:
                // Asks ApiClient to fetch new messages; the list updates through the view model.
                ApiClient.getInstance().fetchNewMessages();
                return true;

            case R.id.action_copy_guest_join_link:
                Logger.debug(TAG, "Onclick of copy guest join link");
                // Copies the guest link to the clipboard, or shows a short toast when RoomManager
                // has none.
                String link = RoomManager.getInstance().getGuestJoinLink();
                if (!TextUtils.isEmpty(link)) {
                    AppUtils.copyToClipboard(getContext(), link);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }

                return true;

            case R.id.action_copy_my_room_invitation:
                Logger.debug(TAG, "Onclick of copy my room invitation");
                link = RoomManager.getInstance().getRoomInvitation();
                if (!TextUtils.isEmpty(link)) {
                    AppUtils.copyToClipboard(getContext(), link);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }

                return true;

            case R.id.action_email_my_room_invitation:
                Logger.debug(TAG, "Onclick of email my room invitation");
                String roomLink = RoomManager.getInstance().getRoomInvitation();
                if (!TextUtils.isEmpty(roomLink)) {
                    // The subject is the invitation subject with the app's full name inserted; the
                    // invitation text is the email body.
                    String emailSubject = String.format(getString(R.string.myroom_invitation_subject),
                            getString(R.string.app_full_name));
                    AppUtils.sendEmail(getContext(), emailSubject, roomLink, null, null);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                return true;

            case R.id.action_user:
                // Tablets show a common dialog with fragmentId 2001 and the participants list;
                // phones open the group member list screen.
                if (getResources().getBoolean(R.bool.isTablet)) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("fragmentId", 2001);
                    bundle.putSerializable("participantList", participants);
                    ((HomeScreenActivity) getActivity()).showCommonDialog(bundle);
                } else {
                    ((HomeScreenActivity) getActivity()).launchGroupMemberList(participants, null);
                }
                return true;

            case R.id.action_view_participants:
                Logger.debug(TAG, "Onclick of View Room Participants");
                showParticipants();
                return true;

            case R.id.action_video_call:
                // Call type 2 is the value onMenuItemClick uses for the video call item.
                CallManager.getInstance().call(getActivity(), callTarget, 2);
                return true;

            case R.id.action_new_broadcast:
                String jid = message.isSender() ? message.getTo() : message.getFrom();

                // State 2 opens the external room URL; otherwise the item leaves an active room or
                // joins an inactive one, with a progress indicator in both cases.
                if (PresenceManager2.getInstance().getRoomState(jid) == 2) {
                    String mRoomUrl = PresenceManager2.getInstance().getRoomUrl(null, jid);
                    if (!TextUtils.isEmpty(mRoomUrl)) {
                        AppUtils.openUrl(mRoomUrl);
                    } else {
                        Logger.debug(TAG, "Webex url is empty");
                        AppUtils.showToast(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
                    }
                    return true;
                } else {
                    String roomJid = PresenceManager2.getInstance().getRoomJid(null, jid);

                    // Check Room Active
                    if (RoomManager.getInstance().isRoomActive(roomJid)) {
                        Logger.debug(TAG, "Onclick of Leave Room from option menu");
                        AppUtils.showProgress(getActivity(), "");
                        // Unsubscribe for updates to room state
                        RoomManager.getInstance().leaveRoom(roomJid, false);
                    } else {
                        // A room JID is needed to join; without it the user gets a toast.
                        if (roomJid != null) {
                            Logger.debug(TAG, "Onclick of Join Room from option menu");

                            Observable<?> joinObservable =
                                    RoomManager.getInstance().joinRoom(getActivity(), jid, roomJid, null);
                            AppUtils.showProgress(getActivity(), "");
                            joinObservable.subscribe(
                                    v -> onMenuJoinRoomSuccess(v),
                                    e -> onMenuJoinRoomError(e)
                            );
                        } else {
                            Logger.debug(TAG, "RoomId is null failed to Join Room");
                            AppUtils.showToast(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
                        }
                    }
                    return true;
                }

            case R.id.action_leave_room:
                Logger.debug(TAG, "Onclick of Leave Room");
                final String roomJid;
                String otherPartyJid = message.isSender() ? message.getTo() : message.getFrom();
                // Leaves the room resolved from the other party, the same room the menu checked
                // before showing this item.
                roomJid = PresenceManager2.getInstance().getRoomJid(null, otherPartyJid);
                AppUtils.showProgress(getActivity(), "");
                RoomManager.getInstance().leaveRoom(roomJid, false);
                return true;

            case R.id.menu_sms_action_profile:
                Logger.debug(TAG, "Onclick of menu SMS profile");
                // SMS profiles open by contact id, usually the phone number.
                openProfileAsync(message.getContactId());
                return true;

            case R.id.menu_call:
                Logger.debug(TAG, "Onclick of Call");
                Contact contact = null;
                String callId = null;
                // Same party selection as the menu: group chats use the other party, others the
                // contact id.
                if (chatType.equalsIgnoreCase("groupchat")) {
                    callId = message.isSender() ? message.getTo() : message.getFrom();
                } else {
                    callId = message.getContactId();
                }

                if (callId != null) {
                    contact = ContactDirectory.getInstance().getContactByJid(callId);
                    if (contact == null) {
                        contact = ContactDirectory.getInstance().getContactById(callId);
                    }
                }

                // Without a contact nothing happens. With video calling, call options are shown on
                // rootView (onCreateContextMenu inflates the dialing menu for it), otherwise a
                // type 1 call to the contact starts.
                if (contact != null) {
                    if (CallManager.getInstance().isVideoCallEnabled()) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("dialRoom", false);

                        AppUtils.showCallOptions(this, rootView, bundle);
                    } else {
                        CallManager.getInstance().callContact(getActivity(), contact, 1);
                    }
                }
                return true;

            case R.id.menu_chat:
                Logger.debug(TAG, "Onclick of Chat");
                contact = null;
                callId = null;
                if (chatType.equalsIgnoreCase("groupchat")) {
                    callId = message.isSender() ? message.getTo() : message.getFrom();
                } else {
                    callId = message.getContactId();
                }

                if (callId != null) {
                    // Get Name of the Contact
                    contact = ContactDirectory.getInstance().getContactByJid(callId);
                    if (contact == null) {
                        contact = ContactDirectory.getInstance().getContactById(callId);
                    }
                }

                // startChat gets the contact's JID, or its display name when the JID is empty.
                if (contact != null) {
                    if (TextUtils.isEmpty(contact.getJid())) {
                        startChat(AppUtils.getDisplayName(contact));
                    } else {
                        startChat(contact.getJid());
                    }
                }
                return true;

            case R.id.shared_content:
                // Page 1 of the parent MainFragment shows the shared content.
                if (getParentFragment() != null && getParentFragment() instanceof MainFragment) {
                    ((MainFragment) getParentFragment()).showPage(1);
                }
                return true;

            case R.id.action_mark:
                // Same choice as the group call button: call options during an ongoing room call,
                // otherwise a type 1 room dial.
                boolean isOnGoingRoomCall = CallManager.getInstance().isOngoingRoomCall(callTarget);
                if (isOnGoingRoomCall) {
                    Bundle args = new Bundle();
                    args.putBoolean("dialRoom", true);
                    AppUtils.showCallOptions(this, rootView, args);
                } else {
                    CallManager.getInstance().dialRoom(getActivity(), callTarget, 1);
                }
                return true;

            case R.id.delete_chat:
                if (message != null) {
                    // deleteConversation returns the count of unseen messages, which analytics
                    // records with the type; the messaging list removes the conversation only when
                    // dismissNotification returns true.
                    int numberNotSeen = messageStore.deleteConversation(message.getWindowId());
                    Analytics.getInstance().getConversationEvents().trackDeleted(message.getType(), numberNotSeen);

                    // Dismiss notification
                    if (MessageCountManager.getInstance().dismissNotification(message.getWindowId())) {
                        MessagingFragment fragment =
                                (MessagingFragment) getActivity().getSupportFragmentManager().findFragmentByTag(MessagingFragment.TAG);
                        if (fragment != null) {
                            fragment.removeConversation(message.getWindowId());
                        }
                    }
                }
                ((HomeScreenActivity) getActivity()).navigateBack(false);
                // Navigates back even when message is null.
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private static void onMenuJoinRoomSuccess(Object v) throws Exception {
        AppUtils.hideProgress();
    }

    /**
     * Same recovery as the join button error: toast, hide progress, and show the join layout again
     * if the room is not active.
     */
    private void onMenuJoinRoomError(Object e) throws Exception {
        AppUtils.showToast(getActivity(), getString(R.string.unable_to_process), Toast.LENGTH_LONG);
        AppUtils.hideProgress();
        if (!RoomManager.getInstance().isRoomActive(peerId)) {
            composeView.setVisibility(View.GONE);
            setJoinRoomVisibility(View.VISIBLE);
            joinRoomButton.setText(R.string.join_room);
        }
    }

    /**
     * Stores a non-null presence and redraws the subtitle on the UI thread. Rendering uses the
     * argument, not the stored field, so showPresence(null) shows offline even when an earlier
     * presence is stored.
     */
    public void showPresence(final PresenceBean presence) {
        if (presence != null) {
            this.presence = presence;
        }

        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || subtitleView == null) {
                    return;
                }

                if (AppUtils.isPresenceSupported() && FeatureGate.getInstance().isPresenceEnabled(getActivity())) {
                    if (presence != null && !TextUtils.isEmpty(presence.getShowValue())) {
                        String dnd = getString(R.string.status_dnd);
                        // The subtitle is hidden while the phone's detail panel is visible, so it
                        // does not show behind it.
                        subtitleView.setVisibility(isDetailViewVisible() ? View.GONE : View.VISIBLE);

                        PresenceRenderer.getInstance().render(subtitleView, presence, true);
                    } else {
                        showPresenceState(PresenceBean.PresenceState.PRESENCE_OFFLINE);
                    }
                } else {
                    subtitleView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Renders a placeholder for the given state and stores it as presence, so later updateTitle
     * calls render it instead of pending.
     */
    private void showPresenceState(PresenceBean.PresenceState state) {
        if (FeatureGate.getInstance().isPresenceEnabled(getActivity())) {
            subtitleView.setVisibility(isDetailViewVisible() ? View.GONE : View.VISIBLE);

            presence = new PresenceBean(PresenceRenderer.fromState(state));
            PresenceRenderer.getInstance().render(subtitleView, presence, false);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Method to resend a failed message
     */
    private void showResendDialog(View v) {
        final MessageBean errMessage = (MessageBean) v.getTag();
        AppUtils.showDialog(getActivity(), getActivity().getString(R.string.error),
                getActivity().getString(R.string.unable_to_deliver_message),
                getActivity().getString(R.string.try_again),
                getActivity().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (errMessage != null)
                            sendMessage(errMessage.getBody(), errMessage.getMsgId());
                    }
                });
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        Bundle bundle = null;
        Intent intent = menuItem.getIntent();
        boolean dialRoom = false;

        if (intent != null) {
            bundle = intent.getBundleExtra("menuItemView");

            if (bundle != null) {
                dialRoom = bundle.getBoolean("dialRoom");
            }
        }

        if (dialRoom) {
            if (menuItem.getItemId() == R.id.video_call
                    || menuItem.getItemId() == R.id.voice_call) {
                Logger.debug(TAG, "Establishing voice call");

                int callType = menuItem.getItemId() ==
                        R.id.voice_call ? 1 : 2;
                CallManager.getInstance().dialRoom(getActivity(), callTarget, callType);
            }
        } else {
            if (menuItem.getItemId() == R.id.video_call
                    || menuItem.getItemId() == R.id.voice_call) {
                Logger.debug(TAG, "Launching voice or video call");

                int callType = menuItem.getItemId() ==
                        R.id.voice_call ? 1 : 2;
                CallManager.getInstance().call(getActivity(), callTarget, callType);
            }
        }

        switch (menuItem.getItemId()) {
            case R.id.camera:
                ImagePicker.captureFromCamera(this);
                break;
            case R.id.gallery:
                ImagePicker.pickFromGallery(this);
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Lays out a group chat by room state: state 1 with messaging enabled shows compose for an
     * active room or the join button otherwise; state 2 shows the external room layout; any other
     * value, including state 1 with messaging off, shows the read-only strip. Progress is hidden
     * first, so this also ends a join or leave spinner.
     */
    private void refreshGroupChatState() {
        if ("groupchat".equalsIgnoreCase(chatType)) {
            AppUtils.hideProgress();

            String jid = null;
            // Initially set toTarget based on the sender
            if ("groupchat".equalsIgnoreCase(message.getType())) {
                jid = message.isSender() ? message.getTo() : message.getFrom();
            } else {
                jid = message.getContactId();
            }
            int mucState = PresenceManager2.getInstance().getRoomState(jid);

            String roomUrl = PresenceManager2.getInstance().getRoomUrl(null, jid);

            if (mucState == 1 && FeatureFlags.getInstance().isMessagingEnabled()) {
                webexJoinRoomLayout.setVisibility(View.GONE);

                // An active room also refreshes its state subscription through refreshRoomState.
                if (RoomManager.getInstance().isRoomActive(peerId)) {
                    setJoinRoomVisibility(View.GONE);
                    composeView.setVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.join_room);
                    refreshRoomState();
                    readOnlyView.setVisibility(View.GONE);
                } else {
                    composeView.setVisibility(View.GONE);
                    setJoinRoomVisibility(View.VISIBLE);
                    joinRoomButton.setVisibility(View.VISIBLE);

                    joinRoomButton.setText(R.string.join_room);
                    readOnlyView.setVisibility(View.GONE);
                }
            } else if (mucState == 2) {
                if (!TextUtils.isEmpty(roomUrl)) {
                    String mRoomUrl = "<a href='" + roomUrl + "'> " + getString(R.string.webex_my_personal_room) + "</a>";
                }

                // State 2 hides the in-app join button but keeps its container visible, so
                // autoJoinRoom clicks a hidden button, which leads to the URL branch in onClick.
                composeView.setVisibility(View.GONE);
                setJoinRoomVisibility(View.VISIBLE);
                joinRoomButton.setVisibility(View.GONE);
                webexJoinRoomLayout.setVisibility(View.VISIBLE);
                webexJoinButton.setVisibility(View.VISIBLE);
                webexMeetingView.setVisibility(View.VISIBLE);
                readOnlyView.setVisibility(View.GONE);
            } else {
                webexJoinRoomLayout.setVisibility(View.GONE);
                composeView.setVisibility(View.GONE);
                setJoinRoomVisibility(View.GONE);
                readOnlyView.setVisibility(View.VISIBLE);
                readOnlyMessage.setText(getString(R.string.read_only));
                readOnlyMessage.setTextColor(BrandingHelper.resolveColor(readOnlyMessage.getContext(), R.color.DimmedText));
                helpIcon.setVisibility(View.VISIBLE);
            }

            if (mucState == -1) {
                readOnlyView.setVisibility(View.VISIBLE);
            }
            // Menu items depend on the same room state, so they are refreshed together with the
            // layout.
            refreshMenu();
        }
    }

    /**
     * Phones landing on messaging rebuild the activity's options menu; in every other case the
     * toolbar menu is prepared again directly.
     */
    private void refreshMenu() {
        // Refresh menu if visible.
        if (getActivity() == null) {
            return;
        }

        boolean isInMessaging = (((HomeScreenActivity) getActivity()).getLandingTargetType()
                == DeploymentModel.TargetType.MESSAGING);
        if (isInMessaging && !getResources().getBoolean(R.bool.isTablet)) {
            getActivity().invalidateOptionsMenu();
        } else if (toolbar != null) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }


    /**
     * Redraws all rows with the current items, without reloading.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // Builds the message bean and sends it
    private void sendMessage(String msg, String msgId) {
        // Sends to peerId with the current chat type, window and domain, from this user's JID; a
        // fresh UUID is used unless an id is given for a resend. For alias, alert and broadcast
        // chats, members are added once each, as JID.equals decides.
        MessageBean msgBean = new MessageBean();
        msgBean.setTo(peerId);
        msgBean.setType(chatType);
        msgBean.setLang(AppUtils.getLanguage());
        msgBean.setBody(msg);

        if (msgId != null) {
            msgBean.setMsgId(msgId);
        } else {
            msgBean.setMsgId(UUID.randomUUID().toString());
        }
        msgBean.setWindowId(windowId);

        if (memberList != null) {
            ArrayList<JID> members = new ArrayList<JID>();
            for (Member member : memberList) {
                JID mem = new JID(member.getJid());
                if (!members.contains(mem)) {
                    members.add(mem);
                }
            }
            msgBean.setMembers(members);
        }
        msgBean.setDomain(domain);
        msgBean.setFrom(ApiClient.getInstance().getUserJid());
        // The contact id is the peer, matching how the store groups sent messages.
        msgBean.setContactId(peerId);

        msgBean.setCreatedTs(System.currentTimeMillis());
        SendMessageRequest requestBean = new SendMessageRequest();
        requestBean.setMessage(msgBean);

        // Analytics is recorded before ApiClient sends.
        logSentMessage(msgBean);
        ApiClient.getInstance().sendMessage(requestBean);

        // Clearing the text makes the watcher disable the send button.
        messageInput.setText("");
    }

    private void logSentMessage(MessageBean message) {
        String messageType = message.getType();
        // Integer.MIN_VALUE marks "no member list". Example: a one-to-one chat logs ("chat",
        // Integer.MIN_VALUE), an alias with three members logs size 3.
        int groupSize = Integer.MIN_VALUE;
        if (message.getMembers() != null) {
            groupSize = message.getMembers().size();
        }

        Analytics.getInstance().trackMessageSent(messageType, groupSize);
    }

    @Override
    public void onDestroyView() {
        if (handler != null) {
            // Drops delayed setup and observer refresh tasks so they cannot reach views after they
            // are destroyed.
            handler.removeCallbacksAndMessages(null);
        }

        // Before super, while messageInput still has its window.
        hideKeyboard();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // With the adapter gone, the message and scroll handlers skip their work.
        adapter = null;

        // A join still pending gets no answer here any more, so its progress is hidden now.
        if (joinSubscription != null && !joinSubscription.isDisposed()) {
            joinSubscription.dispose();
            AppUtils.hideProgress();
        }
        // The room observer kept in onStop while finishing or signing out is released now.
        if (contentObserver != null) {
            RoomManager.getInstance().unregisterObserver(contentObserver);
        }

        ((HomeScreenActivity) getActivity()).onChatClosed();

        super.onDestroy();
    }

    /**
     * Any failure, such as messageInput still null when setupViews never ran, is logged instead of
     * thrown.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getHostContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageInput.getApplicationWindowToken(), 0);
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Posting to the main looper runs openProfile after the current click or menu dispatch
     * finishes; with no context it does nothing.
     */
    private void openProfileAsync(final String contactId) {
        if (getContext() == null) {
            return;
        }

        final Handler mainEventHandler = new Handler(getContext().getMainLooper());
        mainEventHandler.post(() -> openProfile(contactId));
    }

    /**
     * Opens the contact screen with the conversation's type; empty ids or a missing activity are
     * ignored.
     */
    private void openProfile(String contactId) {
        if (!TextUtils.isEmpty(contactId) && getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("contactId", contactId);
            bundle.putString("msgType", message.getType());
            ((HomeScreenActivity) getActivity()).openContact(bundle);
        }
    }

    /**
     * Opens the profile of the sender of the given message.
     */
    private void openParticipant(MessageBean message) {
        String contactId = null;
        String msgType = message.getType();

        if (msgType.equalsIgnoreCase("groupchat")
                || msgType.equalsIgnoreCase("groupchatad")) {
            if (TextUtils.isEmpty(message.getParticipant())) {
                contactId = message.getFrom();
            } else {
                contactId = message.getParticipant();
            }
        } else {
            contactId = message.getFrom();
        }

        if (!TextUtils.isEmpty(contactId)) {
            Bundle args = new Bundle();
            args.putString("msgType", this.message.getType());
            args.putString("contactId", contactId);

            if (msgType.equalsIgnoreCase("groupchat")
                    || msgType.equalsIgnoreCase("groupchatad")) {
                MUCParticipant participant = new MUCParticipant();
                participant.setNickname(message.getParticipant());

                if (participant.isGuest()) {
                    args.putString("guestDisplayName",
                            AppUtils.formatName(message.getGuestFirst(), message.getGuestLast()));
                }
            }

            ((HomeScreenActivity) getBaseActivity()).openContact(args);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Get the size of visible screen in the activity
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The keyboard threshold follows rotation. Example: 2000 to 1080 pixels lowers it from 300
        // to 162.
        screenHeight = dm.heightPixels;

    }

    /**
     * Opens a one-to-one chat with the broadcast sender by saving an empty, sent-by-me chat bean
     * and opening it.
     */
    private void startReply() {
        MessageBean bean = new MessageBean();
        bean.setBody("");
        bean.setFrom(ApiClient.getInstance().getUserJid());
        bean.setTo(message.getFrom());
        bean.setType("chat");
        bean.setLang(AppUtils.getLanguage());
        bean.setCreatedTs(System.currentTimeMillis());
        bean.setIsSender(true);

        MessageCountManager.getInstance().saveMessage(bean);

        ((HomeScreenActivity) getActivity()).openMessage(bean);
    }

    @Override
    public void onResume() {
        // Nothing extra is done on resume.
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reduces request codes above 65536 modulo 65536. Example: 66770 becomes 1234, matching
        // the speech request.
        if (requestCode > 65536) {
            requestCode = requestCode % 65536;
        }

        final int REQ_CODE_SPEECH_INPUT = 1234;
        if (requestCode == REQ_CODE_SPEECH_INPUT && resultCode == Activity.RESULT_OK) {
            ArrayList<String> result = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (result != null && result.size() > 0) {
                // Only the best of the recognised alternatives (the first) is used, and it replaces
                // the whole input text rather than appending.
                messageInput.setText(result.get(0));
            }
        }
    }

    /**
     * Opens the room participants dialog for peerId; progress is hidden when it is dismissed.
     */
    private void showParticipantsDialog() {
        Logger.debug(TAG, "Launching Participants Fragment");

        ParticipantsFragment newFragment = new ParticipantsFragment();
        Bundle args = new Bundle();
        args.putString("roomId", peerId);
        newFragment.setArguments(args);
        newFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                AppUtils.hideProgress();
            }
        });

        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            // Shown with the child fragment manager, so the dialog belongs to this fragment.
            activity.getDialogManager().showDialog(newFragment, getChildFragmentManager(), ParticipantsFragment.TAG);
        }
    }

    /**
     * Opens a one-to-one chat with the JID by saving an empty, sent-by-me chat bean and opening
     * it, the same way startReply does.
     */
    private void startChat(String jid) {
        MessageBean message = new MessageBean();
        message.setBody("");
        message.setFrom(ApiClient.getInstance().getUserJid());
        message.setTo(jid);
        message.setType("chat");
        message.setLang(AppUtils.getLanguage());
        message.setCreatedTs(System.currentTimeMillis());
        message.setIsSender(true);

        MessageCountManager.getInstance().saveMessage(message);
        ((HomeScreenActivity) getActivity()).openMessage(message);
    }

    /**
     * Joins the room automatically when the join button is shown.
     */
    public void autoJoinRoom() {
        // Clicks only while the join container is shown, so requests to join are ignored for
        // read-only chats.
        if (joinRoomParent.getVisibility() == View.VISIBLE) {
            joinRoomButton.callOnClick();
        }
    }

    private void setJoinRoomVisibility(int visibility) {
        joinRoomParent.setVisibility(visibility);
    }

    /**
     * Room chats show the participants dialog; aliases, broadcasts and alerts show the member list
     * from participants, as a dialog on tablets.
     */
    private void showParticipants() {
        if (!chatType.equalsIgnoreCase("groupalias") && !chatType.equalsIgnoreCase("groupbroadcast")
                && !chatType.equalsIgnoreCase("groupalert")) {
            showParticipantsDialog();
        } else {
            if (getResources().getBoolean(R.bool.isTablet)) {
                Bundle bundle = new Bundle();
                bundle.putInt("fragmentId", 2001);
                bundle.putSerializable("participantList", participants);
                ((HomeScreenActivity) getActivity()).showCommonDialog(bundle);
                return;
            }
            ((HomeScreenActivity) getActivity()).launchGroupMemberList(participants, null);
        }
    }

    // Hook called before new items are set on the adapter
    public void onBeforeItemsLoaded() {
    }

    /**
     * Reacts to change URIs from the message store and RoomManager. Participant list updates are
     * ignored. Contact updates for the other party reach the parent, vCard updates refresh the
     * menu, and a cancelled join resets the join label. Every other change re-queries the messages
     * after 500 ms, and room list updates also refresh the group layout and menu.
     */
    private class ChatContentObserver extends ContentObserver {

        public ChatContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            super.onChange(selfChange, uri);

            // Without an activity, getString would fail, so the change is dropped.
            if (getActivity() == null) {
                return;
            }

            if (uri != null && uri.toString().equalsIgnoreCase(
                    getString(R.string.mucparticipantlistupdate))) {
                return;
            }

            if (uri != null) {
                // The receive sound plays only for message updates while the fragment is shown and
                // the flag is set; the flag is cleared after every change.
                if (AppUtils.playMessageSound) {
                    if (!isHidden() && uri.toString().startsWith(getString(R.string.messageupdate))) {
                        AppUtils.playSound(R.raw.receive_sound);
                    }
                }

                // When the first path segment is the contacts update, only changes for the other
                // party are passed on; other contact URIs pass the current message on without
                // checking.
                List<String> list = uri.getPathSegments();
                if (list != null && list.size() > 0
                        && list.get(0).equalsIgnoreCase(getString(R.string.contactsupdate))) {
                    String contactId = uri.getQueryParameter("contactId");
                    if (message != null && contactId != null
                            && contactId.equalsIgnoreCase(AppUtils.isSentByMe(message) ? message.getTo() : message.getFrom())) {
                        if (getParentFragment() != null && getParentFragment() instanceof MainFragment) {
                            ((MainFragment) getParentFragment()).onContactUpdated(message);
                        }
                    }
                } else if (uri.toString().startsWith(getString(R.string.contactsupdate))) {
                    if (message != null && getParentFragment() != null) {
                        ((MainFragment) getParentFragment()).onContactUpdated(message);
                    }
                } else if (uri.toString().equals(getString(R.string.vcardupdate))) {
                    refreshMenu();
                } else if (uri.toString().equals(getString(R.string.canceljoinroomupdate))) {
                    joinRoomButton.setText(R.string.join_room);
                }
            }
            AppUtils.playMessageSound = false;

            // The delay batches the refresh after the change; onDestroyView removes it if the view
            // goes away first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewModel.getMessages(windowId);

                    if (uri != null && uri.toString().equalsIgnoreCase(getString(R.string.mucroomlistupdate))) {
                        refreshGroupChatState();
                        // A 1:1 chat's join/leave item follows the room's state too.
                        AppUtils.hideProgress();
                        refreshMenu();
                    }
                }
            }, 500);
        }
    }

    /**
     * Global layout fires on each layout pass, and the stream turns that into keyboard open and
     * closed states.
     */
    private void subscribeLayout() {
        if (subscription == null || subscription.isDisposed()) {
            // Global layout fires on every layout pass, so distinctUntilChanged passes only
            // open/closed transitions to scrollToBottom. The stream is built again once onStop
            // has disposed it.
            subscription = Observable.<Boolean>create(emitter -> observeKeyboard(emitter))
                    .distinctUntilChanged()
                    .subscribe(
                            shouldScroll -> scrollToBottom(shouldScroll)
                    );
        }
    }

    /**
     * Adds a global layout listener that emits true when the keyboard looks open and false
     * otherwise, and removes it when the subscription is disposed.
     */
    private void observeKeyboard(final ObservableEmitter<Boolean> e) throws Exception {

        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect r = new Rect();

            @Override
            public void onGlobalLayout() {
                // r will be populated with the coordinates of your view that area still visible.
                rootView.getWindowVisibleDisplayFrame(r);

                // Example: with screenHeight 2000 and a visible frame of 1500, keypadHeight is
                // 500, above 300, so true is emitted; at 1800 it is 200 and false is emitted.
                int keypadHeight = screenHeight - r.height();

                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    e.onNext(Boolean.TRUE);
                } else {
                    // keyboard is closed
                    e.onNext(Boolean.FALSE);
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(listener);

        // Disposal from onStop runs this cancellable, so no listener stays on rootView.
        e.setCancellable(() -> removeKeyboardListener(listener));
    }

    private void removeKeyboardListener(ViewTreeObserver.OnGlobalLayoutListener listener) throws Exception {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }


    /**
     * Scroll to bottom if keyboard is visible
     */
    private void scrollToBottom(Boolean show) throws Exception {
        if (show && adapter != null) {
            if (adapter.getItemCount() > 0) {
                layoutManager.smoothScrollToPosition(chatList, null, adapter.getItemCount());
            }
        }
    }

    /**
     * Method to check if detail fragment is visible or not
     *
     * @return true if the detail view is shown on a phone, else false
     */
    public boolean isDetailViewVisible() {
        if (getResources().getBoolean(R.bool.isTablet)
                || getActivity() == null || getActivity().isFinishing()) {
            return false;
        } else {
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(RightPanelFragment.TAG);
            return fragment != null && fragment.isAdded();
        }
    }

}
