/*
 * Prepends a fixed prefix to each key and passes the key and arguments on to the delegate, which
 * does the lookup and formatting.
 */
package com.norvatro.osgi.localization.impl;

import com.norvatro.osgi.localization.IMessages;

/**
 * {@link IMessages} that prepend a prefix to every key before looking it up in the delegate.
 */
public class PrefixedMessages implements IMessages {

    private final IMessages delegate;
    private final String prefix;

    public PrefixedMessages(final IMessages delegate, final String prefix) {
        this.delegate = delegate;
        this.prefix = prefix;
    }

    @Override
    public String getString(final String key, final Object... args) {
        // With "a." wrapped by "b.", key "k" becomes "b.k" here and "a.b.k" in the inner wrapper;
        // a null prefix is joined as the text "null".
        return delegate.getString(prefix + key, args);
    }

    @Override
    public IMessages extend(final String prefix) {
        // Stacks: the new prefix goes after this one.
        return new PrefixedMessages(this, prefix);
    }
}
