// Stand-in for Google Play services analytics, which no registry here serves: builders of the
// hits that Tracker.send takes, as maps from field names to values.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders
{
    protected static class HitBuilder<T extends HitBuilder<T>>
    {
        /**
         * Hit fields are keyed by plain names such as type and category here, whereas Google's
         * HitBuilders key them by Measurement Protocol parameters such as &t.
         */
        private final Map<String, String> fields = new HashMap<>();

        HitBuilder(String hitType)
        {
            fields.put("type", hitType);
        }

        @SuppressWarnings("unchecked")
        T set(String name, String value)
        {
            fields.put(name, value);
            return (T) this;
        }

        public T setCategory(String category)
        {
            return set("category", category);
        }

        public T setValue(long value)
        {
            return set("value", String.valueOf(value));
        }

        public Map<String, String> build()
        {
            return new HashMap<>(fields);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder>
    {
        public EventBuilder()
        {
            super("event");
        }

        public EventBuilder setAction(String action)
        {
            return set("action", action);
        }

        public EventBuilder setLabel(String label)
        {
            return set("label", label);
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder>
    {
        public TimingBuilder()
        {
            super("timing");
        }

        public TimingBuilder setVariable(String variable)
        {
            return set("variable", variable);
        }
    }
}
