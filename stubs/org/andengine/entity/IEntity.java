/* Stand-in for AndEngine's IEntity: keeps its model (a node of the entity tree), draws nothing. */
package org.andengine.entity;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.util.adt.transformation.Transformation;
import org.andengine.util.color.Color;

public interface IEntity extends IUpdateHandler {
	IEntity getParent();

	void setParent(IEntity pEntity);

	boolean hasParent();

	void attachChild(IEntity pEntity);

	boolean detachChild(IEntity pEntity);

	boolean detachSelf();

	void detachChildren();

	int getChildCount();

	IEntity getChildByIndex(int pIndex);

	IEntity getFirstChild();

	void onAttached();

	void onDetached();

	float getX();

	float getY();

	void setPosition(float pX, float pY);

	float getRotation();

	void setRotation(float pRotation);

	float getScaleX();

	float getScaleY();

	void setScale(float pScale);

	Color getColor();

	void setColor(Color pColor);

	float getAlpha();

	void setAlpha(float pAlpha);

	boolean isVisible();

	void setVisible(boolean pVisible);

	int getZIndex();

	void setZIndex(int pZIndex);

	void sortChildren();

	void sortChildren(boolean pImmediate);

	int getTag();

	void setTag(int pTag);

	Object getUserData();

	void setUserData(Object pUserData);

	void registerEntityModifier(IEntityModifier pEntityModifier);

	boolean unregisterEntityModifier(IEntityModifier pEntityModifier);

	void clearEntityModifiers();

	void registerUpdateHandler(IUpdateHandler pUpdateHandler);

	boolean unregisterUpdateHandler(IUpdateHandler pUpdateHandler);

	void clearUpdateHandlers();

	Transformation getLocalToParentTransformation();

	Transformation getLocalToSceneTransformation();

	Transformation getSceneToLocalTransformation();

	float[] convertLocalToSceneCoordinates(float pX, float pY);

	float[] convertSceneToLocalCoordinates(float pX, float pY);
}
