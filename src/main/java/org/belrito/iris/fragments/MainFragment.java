/*
 * Hosts a conversation's pages in a child container. On first view it adds the chat fragment with
 * the message and the home screen's arguments. showPage later adds or shows the hub beside the
 * chat, hiding the other fragment rather than replacing it. The own toolbar shows only when
 * "fragmentId" is 2009, and getToolbar picks it or the activity's content toolbar to match, so the
 * chat writes to whichever is visible. onContactUpdated passes contact changes down to the chat.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cisco.webexcalling.R;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.managers.ContactDirectory;
import org.belrito.iris.util.AppUtils;

/**
 * The open conversation as the home screen shows it: its pages go into the child container,
 * page 0 the chat (ChatFragment2), page 1 the content shared in it (the hub).
 * In the tablet's messaging split view (fragmentId 2009) it has a toolbar of its own.
 */
public class MainFragment extends ConversationFragment {

    /**
     * The last page passed to showPage. It starts at 0, the chat, and is not saved across
     * recreation.
     */
    private int selectedPage;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        // Missing arguments or a missing id give -1, so the own toolbar stays hidden.
        boolean splitView = getArguments() != null && getArguments().getInt("fragmentId", -1) == 2009;
        view.findViewById(R.id.fragment_toolbar).setVisibility(splitView ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up by tag, so a chat restored after recreation is reused and no second one is
        // added.
        if (getChildFragmentManager().findFragmentByTag(ChatFragment2.TAG) == null) {
            Bundle args = new Bundle();
            args.putSerializable("messageBean", getMessage());
            // What the home screen handed over: the search text, the "join" action, the fragment id.
            args.putBundle("chatwindowBundle", getArguments());
            // The pages are switched from the chat's menu (showPage), not paged through.
            args.putBoolean("pagingEnabled", false);
            ChatFragment2 chat = new ChatFragment2();
            chat.setArguments(args);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.page_container, chat, ChatFragment2.TAG)
                    .commit();
        }
    }

    /**
     * The toolbar the chat shows its title, subtitle and menu in: this screen's own in the split
     * view, else the home screen's content toolbar.
     */
    public Toolbar getToolbar() {
        Toolbar own = getView() == null ? null : getView().findViewById(R.id.fragment_toolbar);
        // Visibility, not presence, decides: the layout always contains the toolbar but hides it
        // outside the split view.
        if (own != null && own.getVisibility() == View.VISIBLE) {
            return own;
        }
        // Null if the activity's layout has no view with this id.
        return requireActivity().findViewById(R.id.content_tool_bar);
    }

    public int getSelectedPage() {
        return selectedPage;
    }

    /**
     * Shows page 0 (the chat) or page 1 (the shared content), keeping the other one.
     */
    public void showPage(int page) {
        FragmentManager pages = getChildFragmentManager();
        Fragment chat = pages.findFragmentByTag(ChatFragment2.TAG);
        Fragment hub = pages.findFragmentByTag(HubFragment.TAG);
        FragmentTransaction transaction = pages.beginTransaction();
        // The hub is created on the first request for page 1 and then kept. Later switches only
        // toggle visibility, so both pages keep their state.
        if (page == 1 && hub == null) {
            transaction.add(R.id.page_container, new HubFragment(), HubFragment.TAG);
        } else if (hub != null) {
            transaction = page == 1 ? transaction.show(hub) : transaction.hide(hub);
        }
        if (chat != null) {
            transaction = page == 1 ? transaction.hide(chat) : transaction.show(chat);
        }
        // The commit runs asynchronously, so selectedPage changes before the fragments visibly
        // switch.
        transaction.commit();
        selectedPage = page;
    }

    /**
     * The other party's stored contact changed: a 1:1 chat shows its name and presence again,
     * group chats their members, and the messages their senders.
     */
    public void onContactUpdated(MessageBean message) {
        ChatFragment2 chat = (ChatFragment2) getChildFragmentManager().findFragmentByTag(ChatFragment2.TAG);
        // There is nothing to update before the chat is added or once the view is gone.
        if (chat == null || getView() == null) {
            return;
        }
        if ("chat".equalsIgnoreCase(message.getType())) {
            Contact contact = ContactDirectory.getInstance().getContactByJid(
                    AppUtils.isSentByMe(message) ? message.getTo() : message.getFrom());
            if (contact != null) {
                String name = AppUtils.getDisplayName(contact);
                // An empty display name keeps the current title.
                if (!TextUtils.isEmpty(name)) {
                    ((TextView) getToolbar().findViewById(R.id.toolbar_title)).setText(name);
                }
                chat.showPresence(contact.getPresenceInfo());
            }
        }
        // Runs for every message type, so group chats also refresh their member subtitle and
        // message list.
        chat.updateMemberSubtitle(message);
        chat.refreshAdapter();
    }
}
