package com.seltaren.android.gotomeeting.wearable.util;

import android.os.AsyncTask;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.HashSet;

/**
 * Class to manage common transmission operations with GoogleApiClient and Wearable
 */
public class WearWearableCommUtil
{
    // A basic interface for notification of message sending completion
    public interface MessageSentListener
    {
        public void onMessageSent(boolean success);
    }

    /**
     * Send a byte array to every node connected to the given client. Blocks until all
     * sends have completed, so it must not be run on the main thread.
     */
    public static boolean sendSync(GoogleApiClient client, String path, byte[] data)
    {
        // First, get a list of connected nodes
        HashSet <String>results = new HashSet<>();
        // await() blocks the calling thread until the node list returns.
        NodeApi.GetConnectedNodesResult nodes =
                Wearable.NodeApi.getConnectedNodes(client).await();

        // Node ids are collected into a set so that each node gets the message only once.
        for(Node node : nodes.getNodes())
        {
            results.add(node.getId());
        }

        // Now, send a message to each of our connected nodes with our data
        boolean success = true;
        // With no connected nodes nothing is sent and the result is true.
        for(String node : results)
        {
            MessageApi.SendMessageResult result =
                    Wearable.MessageApi.sendMessage(client, node, path, data).await();
            // One failed send does not stop the loop; the remaining nodes still get the message.
            if(!result.getStatus().isSuccess()) success = false;
        }

        return success;
    }

    /**
     * Sends the data on a background thread and reports the result to the listener.
     */
    public static void sendAsync(final GoogleApiClient client,
                                 final String path, final byte[] data,
                                 final MessageSentListener listener)
    {
        new AsyncTask<Void, Void, Boolean>()
        {

            @Override
            protected Boolean doInBackground(Void... voids)
            {
                return WearWearableCommUtil.sendSync(client, path, data);
            }

            // Runs on the main thread, so the listener may touch views; a null listener is
            // allowed.
            @Override
            protected void onPostExecute(Boolean success)
            {
                // Call our notification callback if available
                if(listener != null) listener.onMessageSent(success);
            }
        }.execute();
    }
}
