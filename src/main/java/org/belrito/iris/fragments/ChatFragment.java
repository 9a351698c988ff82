/*
 * Builds the recipients from the arguments each time they are needed: the conversation id first,
 * then each member. They are shown joined in the To line. send trims the text and builds one chat
 * message per recipient, with a fresh random id, the user's address and the current time. It sends
 * each one through the API client. It then looks up the first sent message in the local database
 * by id and, if found, opens it through the activity.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.xsilibrary.calls.CallTarget;
import com.cisco.webexcalling.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.listeners.ActivityListener;

/**
 * A new chat: to the "members" (call targets) or to the conversation "conversation_id", with the
 * text field holding any "shared_text". Sending sends the text to each and opens the first
 * conversation.
 */
public class ChatFragment extends BaseFragment {

    public static final String TAG = "ChatFragment";

    private EditText textField;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        ((TextView) view.findViewById(R.id.chat_to)).setText(TextUtils.join(", ", getRecipients()));
        textField = view.findViewById(R.id.chat_text);
        if (getArguments() != null) {
            textField.setText(getArguments().getString("shared_text"));
        }
        view.findViewById(R.id.chat_send).setOnClickListener(v -> send());
        return view;
    }

    private List<String> getRecipients() {
        List<String> recipients = new ArrayList<>();
        Bundle args = getArguments();
        if (args == null) {
            return recipients;
        }
        // A conversation id and members may both be present; the id then comes first, so it is the
        // one opened after sending.
        if (args.getString("conversation_id") != null) {
            recipients.add(args.getString("conversation_id"));
        }
        List<?> members = (List<?>) args.getSerializable("members");
        if (members != null) {
            for (Object member : members) {
                // CallTarget members give their user id. Anything else falls back to its string
                // form, and a null entry becomes "null".
                recipients.add(member instanceof CallTarget ? ((CallTarget) member).getUserId() : String.valueOf(member));
            }
        }
        return recipients;
    }

    private void send() {
        String text = textField.getText().toString().trim();
        List<String> recipients = getRecipients();
        // Nothing is sent for blank text or no recipients, for example when there are no
        // arguments.
        if (text.isEmpty() || recipients.isEmpty()) {
            return;
        }
        String first = null;
        for (String to : recipients) {
            Message message = new Message();
            message.setMsgId(UUID.randomUUID().toString());
            message.setFrom(ApiClient.getInstance().getUserJid());
            message.setTo(to);
            message.setType("chat");
            message.setBody(text);
            message.setCreatedTs(System.currentTimeMillis());
            SendMessageRequest request = new SendMessageRequest();
            request.setMessage(message);
            ApiClient.getInstance().sendMessage(request);
            // Keeps the id of the first recipient's message.
            first = first == null ? message.getMsgId() : first;
        }
        MessageBean sent = DatabaseHelper.getInstance(requireContext()).getMessage(first);
        // No message is opened when the lookup finds nothing.
        if (sent != null) {
            ((ActivityListener) requireActivity()).openMessage(sent);
        }
    }
}
