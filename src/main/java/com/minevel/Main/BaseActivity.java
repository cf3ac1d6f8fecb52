/*
 * Keeps fragmentStack in step with the fragment back stack: push adds to both and pop removes from
 * both. The root added by replace on an empty list goes in under the tag "main" with no back stack
 * entry, so it never enters the list. pop needs a non-empty list, which replace, closeModal and
 * onBackPressed check first.
 */
package com.minevel.Main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

/**
 * Holds the screen stack: the root screen ("main") and the screens pushed above it.
 */
public class BaseActivity extends FragmentActivity {

	public ArrayList<Fragment> fragmentStack = new ArrayList<Fragment>();

	public void push(Fragment fragment, String parentAvi) {
		fragmentStack.add(fragment);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(parentAvi).commit();
	}

	public void replace(Fragment fragment, String parentAvi) {
		if (fragmentStack.isEmpty()) {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "main").commit();
		} else {
			// popBackStackImmediate runs before the new transaction is committed, so the top
			// screen is swapped rather than stacked.
			pop();
			push(fragment, parentAvi);
		}
	}

	public void modal(Fragment fragment, String parentAvi) {
		push(fragment, parentAvi);
	}

	public void closeModal() {
		if (!fragmentStack.isEmpty()) pop();
	}

	public void poptr() {
		fragmentStack.clear();
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	// The screen below the one on top
	public Object findParent() {
		if (fragmentStack.size() > 1) return fragmentStack.get(fragmentStack.size() - 2);
		if (fragmentStack.size() == 1) return getSupportFragmentManager().findFragmentByTag("main");
		return null;
	}

	void pop() {
		fragmentStack.remove(fragmentStack.size() - 1);
		getSupportFragmentManager().popBackStackImmediate();
	}

	@Override
	public void onBackPressed() {
		if (!fragmentStack.isEmpty()) pop();
		else super.onBackPressed();
	}
}
