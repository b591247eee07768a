package com.zenravex.unitube.listener;

/**
 * This class has no members.
 */
public final class OnRecyclerItemClickListener_IA {
}
