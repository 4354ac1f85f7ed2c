/*
 * Defines the shared contract for local and remote streams: their id, type and stream type. Each
 * enum's toString returns a stored text name instead of the constant name.
 */
package com.pelvaro.gotomeeting.free.datamodel.stream;

import com.pelvaro.gotomeeting.free.datamodel.IModelComponent;

public interface IDataModelStream extends IModelComponent
{
    enum State
    {
        PENDING("pending"),
        LIVE("live"),
        ENDED("ended");

        private String _name;

        State(String name)
        {
            _name = name;
        }

        @Override
        public String toString()
        {
            return _name;
        }
    }

    enum Type
    {
        WEBCAM("webcam"),
        /**
         * toString gives "sharedScreen" rather than the constant name, and postLocalStream sends
         * that text.
         */
        SCREEN_SHARING("sharedScreen");

        private String _name;

        Type(String name)
        {
            _name = name;
        }

        @Override
        public String toString()
        {
            return _name;
        }
    }

    enum StreamType
    {
        VIDEO("video");

        private String _name;

        StreamType(String name)
        {
            _name = name;
        }

        @Override
        public String toString()
        {
            return _name;
        }
    }

    String getStreamId();
    StreamType getStreamType();
    Type getType();
}
