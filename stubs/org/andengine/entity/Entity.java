/* Stand-in for AndEngine's Entity: keeps its model (entity tree, position, scale, rotation, colour, z order, modifiers), draws nothing. */
package org.andengine.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.util.adt.transformation.Transformation;
import org.andengine.util.color.Color;

public class Entity implements IEntity {
	private static final Comparator<IEntity> Z_INDEX_COMPARATOR = new Comparator<IEntity>() {
		@Override
		public int compare(final IEntity pA, final IEntity pB) {
			return Integer.compare(pA.getZIndex(), pB.getZIndex());
		}
	};

	private IEntity mParent;
	protected final ArrayList<IEntity> mChildren = new ArrayList<IEntity>();
	private final ArrayList<IEntityModifier> mEntityModifiers = new ArrayList<IEntityModifier>();
	private final ArrayList<IUpdateHandler> mUpdateHandlers = new ArrayList<IUpdateHandler>();
	protected float mX;
	protected float mY;
	protected float mRotation;
	protected float mRotationCenterX;
	protected float mRotationCenterY;
	protected float mScaleX = 1;
	protected float mScaleY = 1;
	protected float mScaleCenterX;
	protected float mScaleCenterY;
	protected final Color mColor = new Color(1, 1, 1, 1);
	protected boolean mVisible = true;
	protected boolean mCullingEnabled;
	protected int mZIndex;
	protected int mTag = -1;
	protected Object mUserData;

	public Entity() {
		this(0, 0);
	}

	public Entity(final float pX, final float pY) {
		this.mX = pX;
		this.mY = pY;
	}

	@Override
	public IEntity getParent() {
		return this.mParent;
	}

	@Override
	public void setParent(final IEntity pEntity) {
		this.mParent = pEntity;
	}

	@Override
	public boolean hasParent() {
		return this.mParent != null;
	}

	@Override
	public void attachChild(final IEntity pEntity) {
		if (pEntity.hasParent()) {
			throw new IllegalStateException("pEntity '" + pEntity.getClass().getSimpleName() + "' already has a parent: '" + pEntity.getParent().getClass().getSimpleName() + "'");
		}
		synchronized (this.mChildren) {
			this.mChildren.add(pEntity);
		}
		pEntity.setParent(this);
		pEntity.onAttached();
	}

	@Override
	public boolean detachChild(final IEntity pEntity) {
		final boolean removed;
		synchronized (this.mChildren) {
			removed = this.mChildren.remove(pEntity);
		}
		if (removed) {
			pEntity.setParent(null);
			pEntity.onDetached();
		}
		return removed;
	}

	@Override
	public boolean detachSelf() {
		final IEntity parent = this.mParent;
		return parent != null && parent.detachChild(this);
	}

	@Override
	public void detachChildren() {
		final ArrayList<IEntity> children;
		synchronized (this.mChildren) {
			children = new ArrayList<IEntity>(this.mChildren);
			this.mChildren.clear();
		}
		for (final IEntity child : children) {
			child.setParent(null);
			child.onDetached();
		}
	}

	@Override
	public int getChildCount() {
		return this.mChildren.size();
	}

	@Override
	public IEntity getChildByIndex(final int pIndex) {
		return this.mChildren.get(pIndex);
	}

	@Override
	public IEntity getFirstChild() {
		return this.mChildren.isEmpty() ? null : this.mChildren.get(0);
	}

	@Override
	public void onAttached() {
	}

	@Override
	public void onDetached() {
	}

	@Override
	public float getX() {
		return this.mX;
	}

	@Override
	public float getY() {
		return this.mY;
	}

	@Override
	public void setPosition(final float pX, final float pY) {
		this.mX = pX;
		this.mY = pY;
	}

	@Override
	public float getRotation() {
		return this.mRotation;
	}

	@Override
	public void setRotation(final float pRotation) {
		this.mRotation = pRotation;
	}

	public void setRotationCenter(final float pRotationCenterX, final float pRotationCenterY) {
		this.mRotationCenterX = pRotationCenterX;
		this.mRotationCenterY = pRotationCenterY;
	}

	@Override
	public float getScaleX() {
		return this.mScaleX;
	}

	@Override
	public float getScaleY() {
		return this.mScaleY;
	}

	@Override
	public void setScale(final float pScale) {
		this.mScaleX = pScale;
		this.mScaleY = pScale;
	}

	public void setScale(final float pScaleX, final float pScaleY) {
		this.mScaleX = pScaleX;
		this.mScaleY = pScaleY;
	}

	public void setScaleCenterX(final float pScaleCenterX) {
		this.mScaleCenterX = pScaleCenterX;
	}

	public void setScaleCenter(final float pScaleCenterX, final float pScaleCenterY) {
		this.mScaleCenterX = pScaleCenterX;
		this.mScaleCenterY = pScaleCenterY;
	}

	@Override
	public Color getColor() {
		return this.mColor;
	}

	@Override
	public void setColor(final Color pColor) {
		this.mColor.set(pColor);
	}

	public void setColor(final float pRed, final float pGreen, final float pBlue) {
		this.mColor.set(pRed, pGreen, pBlue);
	}

	public void setColor(final float pRed, final float pGreen, final float pBlue, final float pAlpha) {
		this.mColor.set(pRed, pGreen, pBlue, pAlpha);
	}

	@Override
	public float getAlpha() {
		return this.mColor.getAlpha();
	}

	@Override
	public void setAlpha(final float pAlpha) {
		this.mColor.setAlpha(pAlpha);
	}

	@Override
	public boolean isVisible() {
		return this.mVisible;
	}

	@Override
	public void setVisible(final boolean pVisible) {
		this.mVisible = pVisible;
	}

	/** Culling only spares drawing, and nothing is drawn; the setting is kept. */
	public void setCullingEnabled(final boolean pCullingEnabled) {
		this.mCullingEnabled = pCullingEnabled;
	}

	@Override
	public int getZIndex() {
		return this.mZIndex;
	}

	@Override
	public void setZIndex(final int pZIndex) {
		this.mZIndex = pZIndex;
	}

	@Override
	public void sortChildren() {
		this.sortChildren(true);
	}

	/** Nothing is drawn, so a deferred sort is done at once as well. */
	@Override
	public void sortChildren(final boolean pImmediate) {
		synchronized (this.mChildren) {
			Collections.sort(this.mChildren, Z_INDEX_COMPARATOR);
		}
	}

	@Override
	public int getTag() {
		return this.mTag;
	}

	@Override
	public void setTag(final int pTag) {
		this.mTag = pTag;
	}

	@Override
	public Object getUserData() {
		return this.mUserData;
	}

	@Override
	public void setUserData(final Object pUserData) {
		this.mUserData = pUserData;
	}

	@Override
	public void registerEntityModifier(final IEntityModifier pEntityModifier) {
		synchronized (this.mEntityModifiers) {
			this.mEntityModifiers.add(pEntityModifier);
		}
	}

	@Override
	public boolean unregisterEntityModifier(final IEntityModifier pEntityModifier) {
		synchronized (this.mEntityModifiers) {
			return this.mEntityModifiers.remove(pEntityModifier);
		}
	}

	@Override
	public void clearEntityModifiers() {
		synchronized (this.mEntityModifiers) {
			this.mEntityModifiers.clear();
		}
	}

	@Override
	public void registerUpdateHandler(final IUpdateHandler pUpdateHandler) {
		synchronized (this.mUpdateHandlers) {
			this.mUpdateHandlers.add(pUpdateHandler);
		}
	}

	@Override
	public boolean unregisterUpdateHandler(final IUpdateHandler pUpdateHandler) {
		synchronized (this.mUpdateHandlers) {
			return this.mUpdateHandlers.remove(pUpdateHandler);
		}
	}

	@Override
	public void clearUpdateHandlers() {
		synchronized (this.mUpdateHandlers) {
			this.mUpdateHandlers.clear();
		}
	}

	/**
	 * Always runs the update; AndEngine's Entity can skip itself or its children through
	 * ignore-update settings, which this stub lacks.
	 */
	@Override
	public final void onUpdate(final float pSecondsElapsed) {
		this.onManagedUpdate(pSecondsElapsed);
	}

	/** Ticks the entity modifiers and update handlers, then the children. */
	protected void onManagedUpdate(final float pSecondsElapsed) {
		final ArrayList<IEntityModifier> modifiers;
		synchronized (this.mEntityModifiers) {
			modifiers = new ArrayList<IEntityModifier>(this.mEntityModifiers);
		}
		for (final IEntityModifier modifier : modifiers) {
			modifier.onUpdate(pSecondsElapsed, this);
			if (modifier.isFinished()) {
				this.unregisterEntityModifier(modifier);
			}
		}
		final ArrayList<IUpdateHandler> handlers;
		synchronized (this.mUpdateHandlers) {
			handlers = new ArrayList<IUpdateHandler>(this.mUpdateHandlers);
		}
		for (final IUpdateHandler handler : handlers) {
			handler.onUpdate(pSecondsElapsed);
		}
		final ArrayList<IEntity> children;
		synchronized (this.mChildren) {
			children = new ArrayList<IEntity>(this.mChildren);
		}
		for (final IEntity child : children) {
			child.onUpdate(pSecondsElapsed);
		}
	}

	@Override
	public void reset() {
		this.mVisible = true;
		this.mRotation = 0;
		this.mScaleX = 1;
		this.mScaleY = 1;
		this.mColor.set(1, 1, 1, 1);
		synchronized (this.mEntityModifiers) {
			for (final IEntityModifier modifier : this.mEntityModifiers) {
				modifier.reset();
			}
		}
		for (final IEntity child : new ArrayList<IEntity>(this.mChildren)) {
			child.reset();
		}
	}

	/**
	 * Builds a new Transformation on each call, so callers may keep or change it; AndEngine's
	 * Entity returns one cached instance, recomputed only when marked dirty.
	 */
	@Override
	public Transformation getLocalToParentTransformation() {
		final Transformation transformation = new Transformation();
		if (this.mScaleX != 1 || this.mScaleY != 1) {
			transformation.postTranslate(-this.mScaleCenterX, -this.mScaleCenterY);
			transformation.postScale(this.mScaleX, this.mScaleY);
			transformation.postTranslate(this.mScaleCenterX, this.mScaleCenterY);
		}
		if (this.mRotation != 0) {
			transformation.postTranslate(-this.mRotationCenterX, -this.mRotationCenterY);
			transformation.postRotate(this.mRotation);
			transformation.postTranslate(this.mRotationCenterX, this.mRotationCenterY);
		}
		return transformation.postTranslate(this.mX, this.mY);
	}

	@Override
	public Transformation getLocalToSceneTransformation() {
		final Transformation transformation = this.getLocalToParentTransformation();
		if (this.mParent != null) {
			transformation.postConcat(this.mParent.getLocalToSceneTransformation());
		}
		return transformation;
	}

	/**
	 * Also rebuilt and inverted on each call, where AndEngine reuses a cached instance.
	 */
	@Override
	public Transformation getSceneToLocalTransformation() {
		return this.getLocalToSceneTransformation().invert();
	}

	/**
	 * Both conversions return a new array; AndEngine's Entity returns a shared temporary array
	 * that the next conversion overwrites.
	 */
	@Override
	public float[] convertLocalToSceneCoordinates(final float pX, final float pY) {
		final float[] coordinates = { pX, pY };
		this.getLocalToSceneTransformation().transform(coordinates);
		return coordinates;
	}

	@Override
	public float[] convertSceneToLocalCoordinates(final float pX, final float pY) {
		final float[] coordinates = { pX, pY };
		this.getSceneToLocalTransformation().transform(coordinates);
		return coordinates;
	}
}
