/*
 * Shows chat recipients in a list, one text row each, labelling each ChatRecipient either by its
 * participant's name with role tags or by the name of its recipient group. getView turns each item
 * into text through getRecipientAsString, which is public so other code can get the same label for
 * a recipient.
 */
package com.seltaren.universal.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seltaren.android.gotomeeting.R;
import com.seltaren.universal.miscellaneous.ChatMessage;
import com.seltaren.universal.miscellaneous.ChatRecipient;
import com.seltaren.universal.models.Participant;

import java.util.ArrayList;

public class ChatRecipientsAdapter extends ArrayAdapter<ChatRecipient> {

   private Context _context;
   private LayoutInflater _inflater;

   public ChatRecipientsAdapter(Context context, int textViewResourceId,
         ArrayList<ChatRecipient> objects) {
      super(context, textViewResourceId, objects);
      _context = context;
      _inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }

   /**
    * Appends the roles as one bracketed list using ArrayList.toString: a participant who is both
    * organizer and presenter gets the name, a space, then both role strings in brackets separated
    * by a comma and a space; with no role the bare name is returned.
    */
   private String getParticipantNameWithRole(Participant currentParticipant) {
      String name = currentParticipant.getName();
      ArrayList<String> roles = new ArrayList<String>();

      if (Participant.Role.eOrganizer.equals(currentParticipant.getRole())) {
         roles.add(_context.getString(R.string.organizer_role_string));
      }

      if (currentParticipant.isPresenter()) {
         roles.add(_context.getString(R.string.presenter_role_string));
      }

      if (!roles.isEmpty()) {
         name += " " + roles.toString();
      }

      return name;
   }

   /**
    * recipientGroup must not be null, since a switch on a null enum throws; getRecipientAsString
    * checks for null before calling.
    */
   private String getRecipientGroupLabel(ChatMessage.RECIPIENT recipientGroup) {
      String recipientText = "";
      switch (recipientGroup) {
      case Private:
         recipientText = _context.getString(R.string.ChatPrivate);
         break;
      case Everyone:
         recipientText = _context.getString(R.string.ChatToEveryone);
         break;
      case Organizers:
         recipientText = _context.getString(R.string.ChatToOrganizers);
         break;
      case Presenter:
         recipientText = _context.getString(R.string.ChatToPresenter);
         break;
      case Panelists:
         recipientText = _context.getString(R.string.ChatToPanelists);
         break;
      default:
         recipientText = _context.getString(R.string.ChatToEveryone);
         break;

      }

      return recipientText;
   }

   public String getRecipientAsString(ChatRecipient currentRecipient) {
      String groupText = "";

      // A participant wins over a group when both are set, and a recipient with neither gets an
      // empty label.
      if (currentRecipient.getParticipant() != null) {
         groupText = getParticipantNameWithRole(currentRecipient.getParticipant());
      } else if (currentRecipient.getRecipientGroup() != null) {
         groupText = getRecipientGroupLabel(currentRecipient.getRecipientGroup());
      }

      return groupText;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      ChatRecipient currentRecipient = getItem(position);
      // A new row is inflated on every call and cast to TextView, so the chatrecipient layout's
      // root must be a TextView.
      TextView view = (TextView) _inflater.inflate(R.layout.chatrecipient, parent, false);
      view.setText(getRecipientAsString(currentRecipient));
      return view;
   }
}
