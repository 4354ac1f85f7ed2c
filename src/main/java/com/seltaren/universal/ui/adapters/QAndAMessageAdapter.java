/*
 * Shows a single mixed list of Q&A questions and chat messages, using one of six row layouts per
 * item. getItemViewType classifies each item: a question by whether its answer exists and is
 * public, and a chat message by its recipient group. getView then inflates or reuses the matching
 * layout through a typed holder and binds the text. createChatMessageTitle builds chat headers by
 * looking up the sender in ParticipantModel. The constructor registers the adapter as a QAndAModel
 * listener, and dispose must be called to unregister it. Model updates are moved to the UI thread
 * and applied while holding a lock on the model singleton.
 */
package com.seltaren.universal.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.ChatMessage;
import com.seltaren.universal.miscellaneous.IG2MMessage;
import com.seltaren.foundation.basicLogger.Log;
import com.seltaren.universal.miscellaneous.QAndAMessage;
import com.seltaren.universal.models.IQAndAModel;
import com.seltaren.universal.models.Participant;
import com.seltaren.universal.models.ParticipantModel;
import com.seltaren.universal.models.QAndAModel;
import com.seltaren.universal.util.RestrictedProfile;

import java.util.ArrayList;

public class QAndAMessageAdapter extends ArrayAdapter<IG2MMessage> implements IQAndAModel.IQAndAMessageListener
{
    private LayoutInflater _inflater;
    private Context _context;
    
    /**
     * View type ids must stay in the range 0 to getViewTypeCount() - 1, as ListView requires;
     * question types come first, then chat types.
     */
    private static final int UNANSWERED = 0;
    private static final int PUBLICLY_ANSWERED = 1;
    private static final int PRIVATELY_ANSWERED = 2;
    private static final int CHAT_ALL = 3;
    private static final int CHAT_PVT = 4;
    private static final int CHAT_ORGS = 5;

    /**
     * Base holder for the three question layouts. An unanswered row uses only the question field.
     */
    private class ViewTag
    {
        TextView question;
        TextView answer;
    }

    /**
     * The empty subclasses give each layout its own holder type, so the cast in getView names the
     * layout being recycled. ListView only hands back a recycled view of the same view type.
     */
    private class ViewTagUnanswered extends ViewTag
    {
        // no additional fields
    }

    private class ViewTagAnsweredPublic extends ViewTag
    {
        // no additional fields
    }

    private class ViewTagAnsweredPvt extends ViewTag
    {
        // no additional fields
    }

    /**
     * Chat holders follow the same pattern; the three subclasses differ only in which layout they
     * belong to.
     */
    private class ChatMessageViewHolder
    {
        TextView title;
        TextView text;
    }

    private class EveryoneViewHolder extends ChatMessageViewHolder
    {
        // no additional fields
    }

    private class OrganizersViewHolder extends ChatMessageViewHolder
    {
        // no additional fields
    }

    private class PrivateViewHolder extends ChatMessageViewHolder
    {
        // no additional fields
    }

    /**
     * Registration happens here, so the listener stays registered until dispose is called.
     */
    public QAndAMessageAdapter(Context context, int textViewResourceId, ArrayList<IG2MMessage> messages)
    {
        super(context, textViewResourceId, messages);
        _context = context;
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        QAndAModel.getInstance().registerListener(this);
    }

    /**
     * After this call, model changes no longer trigger refreshes of this adapter.
     */
    public void dispose()
    {
        QAndAModel.getInstance().unregisterListener(this);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Items must be QAndAMessage or ChatMessage, since anything else takes the chat branch and
        // fails the cast. UNANSWERED can only come out for a question, because every chat path
        // assigns one of the three chat types.
        int rc = UNANSWERED;
        IG2MMessage msg = getItem(position);
        if (msg instanceof QAndAMessage)
        {
            // it's a question message so either unanswered, answered or privately answered
            QAndAMessage qandAMsg = (QAndAMessage) msg;
            // Answer text decides the type: null means unanswered; otherwise isPublicAnswer picks
            // public or private.
            if (qandAMsg.getAnswerText() == null)
            {
                rc = UNANSWERED;
            }
            else if (qandAMsg.isPublicAnswer())
            {
                rc = PUBLICLY_ANSWERED;
            }
            else
            {
                rc = PRIVATELY_ANSWERED;
            }
        }
        else
        {
            // it's a chat message so has a destination of all, privately to me, workspace or organizer workspace.
            ChatMessage chatMessage = (ChatMessage) msg;
            // A chat message with no recipient group is treated as sent to everyone.
            if (chatMessage.getRecipientGroup() == null)
            {
                rc = CHAT_ALL;
            }
            else
            {
                switch (chatMessage.getRecipientGroup())
                {
                    // Unlisted groups fall through to Everyone. Organizers, Panelists and
                    // Presenter all share the organizer layout.
                    default:
                    case Everyone:
                    {
                        rc = CHAT_ALL;
                        break;
                    }
                    case Private:
                    {
                        rc = CHAT_PVT;
                        break;
                    }
                    case Organizers:
                    case Panelists:
                    case Presenter:
                    {
                        rc = CHAT_ORGS;
                        break;
                    }
                }
            }
        }

        return rc;
    }

    @Override
    public int getViewTypeCount()
    {
        // Must equal the number of distinct type ids above, 0 through 5; ListView sizes its
        // recycled-view pools from it.
        return 6;
    }

    /**
     * Builds the header text from the sender's name and a recipient label. A private message uses
     * its own format with only the sender's name. If the sender id has no participant and the
     * message is not the welcome message, the result is null.
     */
    private String createChatMessageTitle(ChatMessage message)
    {
        String titleText = null;

        if (message.getRecipientGroup() == null && message.getSenderId() == 0)
        {
            // if there is no sender and no recipient group - then this is a app generated welcome
            // message. in this case we should create a different title.
            titleText = _context.getString(R.string.WelcomeMessageTitle);
        }
        else
        {
            Participant sender = ParticipantModel.getInstance().getParticipant(message.getSenderId());
            if (sender != null)
            {
                String recipientTitle = "";
                if (message.getRecipientGroup() == null)
                {
                    // A missing recipient group gets the same label as Everyone, matching
                    // getItemViewType.
                    recipientTitle = _context.getString(R.string.SendToEveryone);
                }
                else switch (message.getRecipientGroup())
                {
                    case Everyone:
                    {
                        recipientTitle = _context.getString(R.string.SendToEveryone);
                        break;
                    }
                    case Private:
                    {
                        // send to me title is special so returning early
                        titleText = _context.getString(R.string.PrivateMessageTitle, sender.getName());
                        return titleText;
                    }
                    case Organizers:
                    {
                        recipientTitle = _context.getString(R.string.SendToOrganizers);
                        break;
                    }
                    case Panelists:
                    {
                        recipientTitle = _context.getString(R.string.SendToPanelists);
                        break;
                    }
                    case Presenter:
                    {
                        recipientTitle = _context.getString(R.string.SendToPresenter);
                        break;
                    }
                }

                // The formatted string receives two arguments: the sender's name and the recipient
                // label chosen above.
                titleText = _context.getString(R.string.ReceivedMessageTitle, sender.getName(), recipientTitle);
            }
        }

        return titleText;
    }

    @Override
    public View getView(int position, View convertView, android.view.ViewGroup parent)
    {
        IG2MMessage msg = getItem(position);
        int viewType = getItemViewType(position);
        // Both prefixes are fetched on every call and prepended to the raw question and answer
        // text.
        String questionPrefix = _context.getString(R.string.QuestionPrefix);
        String answerPrefix = _context.getString(R.string.AnswerPrefix);

        switch (viewType)
        {
            case UNANSWERED:
            {
                Log.debug("QAndA, getting view: unanswered");

                ViewTagUnanswered holder;
                if (convertView == null)
                {
                    // first time this view is displayed so inflate the layout and create
                    // a holder so we can later access the underlying views
                    convertView = _inflater.inflate(R.layout.unanswered_question, parent, false);
                    holder = new ViewTagUnanswered();
                    holder.question = (TextView) convertView.findViewById(R.id.unansweredQuestion);
                    // Links are enabled only outside restricted profiles. The mask is set once at
                    // inflation because a recycled row keeps it.
                    if (!RestrictedProfile.isRestrictedProfile(_context))
                    {
                        holder.question.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
                    }
                    convertView.setTag(holder);
                }
                else
                {
                    // view has already been created so re-used it.
                    holder = (ViewTagUnanswered) convertView.getTag();
                }

                // This cast holds because only question messages are ever classed as UNANSWERED.
                holder.question.setText(questionPrefix + ((QAndAMessage) msg).getQuestionText());
                break;
            }
            case PUBLICLY_ANSWERED:
            {
                Log.debug("QAndA, getting view: answer is Public");

                ViewTagAnsweredPublic holder;
                if (convertView == null)
                {
                    // first time this view is displayed so inflate the layout and create
                    // a holder so we can later access the underlying views
                    convertView = _inflater.inflate(R.layout.public_answer, parent, false);
                    holder = new ViewTagAnsweredPublic();
                    holder.question = (TextView) convertView.findViewById(R.id.question);
                    holder.answer = (TextView) convertView.findViewById(R.id.publicAnswer);
                    if (!RestrictedProfile.isRestrictedProfile(_context))
                    {
                        // In answered rows, both the question and the answer text get auto-linked.
                        holder.question.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);

                        holder.answer.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
                    }
                    convertView.setTag(holder);
                }
                else
                {
                    // view has already been created so re-used it.
                    holder = (ViewTagAnsweredPublic) convertView.getTag();
                }

                holder.question.setText(questionPrefix + ((QAndAMessage) msg).getQuestionText());
                holder.answer.setText(answerPrefix + ((QAndAMessage) msg).getAnswerText());
                break;
            }
            case PRIVATELY_ANSWERED:
            {
                Log.debug("QAndA, getting view: answer is Private");

                ViewTagAnsweredPvt holder;
                if (convertView == null)
                {
                    // first time this view is displayed so inflate the layout and create
                    // a holder so we can later access the underlying views
                    convertView = _inflater.inflate(R.layout.private_answer, parent, false);
                    holder = new ViewTagAnsweredPvt();
                    holder.question = (TextView) convertView.findViewById(R.id.question);
                    holder.answer = (TextView) convertView.findViewById(R.id.privateAnswer);
                    if (!RestrictedProfile.isRestrictedProfile(_context))
                    {
                        holder.question.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);

                        holder.answer.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
                    }
                    convertView.setTag(holder);
                }
                else
                {
                    // view has already been created so re-used it.
                    holder = (ViewTagAnsweredPvt) convertView.getTag();
                }

                holder.question.setText(questionPrefix + ((QAndAMessage) msg).getQuestionText());
                holder.answer.setText(answerPrefix + ((QAndAMessage) msg).getAnswerText());
                break;
            }
            case CHAT_ALL:
            {
                // The three chat cases differ only in layout and holder type. Only the message
                // body is auto-linked; the title is not.
                EveryoneViewHolder holder;
                if (convertView == null)
                {
                    // first time this view is displayed so inflate the layout and create
                    // a holder so we can later access the underlying views
                    convertView = _inflater.inflate(R.layout.chatmessage_all, parent, false);

                    holder = new EveryoneViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.ChatMessageTitle);
                    holder.text = (TextView) convertView.findViewById(R.id.ChatMessageText);
                    if (!RestrictedProfile.isRestrictedProfile(_context))
                    {
                        holder.text.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
                    }
                    convertView.setTag(holder);
                }
                else
                {
                    // view has already been created so re-used it.
                    holder = (EveryoneViewHolder) convertView.getTag();
                }

                holder.title.setText(createChatMessageTitle((ChatMessage) msg));
                holder.text.setText(((ChatMessage) msg).getText());
                break;
            }
            case CHAT_PVT:
            {
                PrivateViewHolder holder;
                if (convertView == null)
                {
                    // first time this view is displayed so inflate the layout and create
                    // a holder so we can later access the underlying views
                    convertView = _inflater.inflate(R.layout.chatmessage_pvt, parent, false);

                    holder = new PrivateViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.ChatMessageTitle);
                    holder.text = (TextView) convertView.findViewById(R.id.ChatMessageText);
                    if (!RestrictedProfile.isRestrictedProfile(_context))
                    {
                        holder.text.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
                    }
                    convertView.setTag(holder);
                }
                else
                {
                    // view has already been created so re-used it.
                    holder = (PrivateViewHolder) convertView.getTag();
                }

                holder.title.setText(createChatMessageTitle((ChatMessage) msg));
                holder.text.setText(((ChatMessage) msg).getText());
                break;
            }
            case CHAT_ORGS:
            {
                OrganizersViewHolder holder;
                if (convertView == null)
                {
                    // first time this view is displayed so inflate the layout and create
                    // a holder so we can later access the underlying views
                    convertView = _inflater.inflate(R.layout.chatmessage_org, parent, false);

                    holder = new OrganizersViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.ChatMessageTitle);
                    holder.text = (TextView) convertView.findViewById(R.id.ChatMessageText);
                    if (!RestrictedProfile.isRestrictedProfile(_context))
                    {
                        holder.text.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
                    }
                    convertView.setTag(holder);
                }
                else
                {
                    // view has already been created so re-used it.
                    holder = (OrganizersViewHolder) convertView.getTag();
                }

                holder.title.setText(createChatMessageTitle((ChatMessage) msg));
                holder.text.setText(((ChatMessage) msg).getText());
                break;
            }

            // getItemViewType returns only the six ids handled above, so this branch is never
            // taken.
            default:
            {
                break;
            }
        }

        return convertView;
    }

    /**
     * May be called by the model from another thread. The cast requires the context given to the
     * constructor to be an Activity.
     */
    @Override
    public void onMessageListUpdated()
    {
        ((Activity) _context).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // the q & a model has asked us to refresh the view based on a change.
                // we need to do it on the UI thread so we switch here.
                synchronized (QAndAModel.getInstance()){
                    // Holding the model singleton's lock keeps this refresh from overlapping other
                    // code that synchronizes on the same instance.
                    notifyDataSetChanged();
                }
            }
        });
    }
}
