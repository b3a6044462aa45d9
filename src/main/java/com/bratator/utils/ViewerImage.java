package com.bratator.utils;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Class de manipulation d'image
 */
public class ViewerImage
{
    private final float LIMIT_ZOOM_MAX = 3f;
    private final float LIMIT_ZOOM_MIN = 1f;

    public enum MoveType {mtLeft, mtUp, mtRight, mtDown} ;

    private float coefZoom = 0.2f;

    private ImageView imageView; //imageView du gestionnaire
    private Matrix matrixImageView; //représentation de la matrice d'affichage de la view

    private float imageViewHeight = 0; //hauteur de la fênetre d'affichage de l'image
    private float imageViewWidth = 0; //largeur de la fênetre d'affichage de l'image
    private float imageHeight = 0; //tailler d'origine de l'image
    private float imageWidth = 0; //tailler d'origine de l'image
    private float rapportImgToImgView = 1f; //rapport entre la tailler de l'image et la taille disponible de la vue (sans zoom =1)
    private boolean isVertical; //si l'image est ajustée sur la hauteur de la vue

    private float zoom = 1; //Zoom depuis le rapportImgToImgView
    PointF sizePos = new PointF(0,0);  //coordonnée du point d'affichage

    private ViewTreeObserver.OnPreDrawListener preDrawListener;

    public ViewerImage(ImageView imageview)
    {
        imageView = imageview;
        matrixImageView = imageview.getImageMatrix();

        preDrawListener = new UpdateImageView();
    }

    /**
     * This always returns false; the update happens asynchronously on the next pre-draw.
     */
    public boolean setImage()
    {
        refreshDatasImage();
        return false;
    }

    /**
     * Augmente le zoom de l'image
     */
    public boolean zoomplus()
    {
        //vérifie que l'on ai pas atteind le zoom maximal
        if((zoom+coefZoom)<=LIMIT_ZOOM_MAX)
        {
            float oldzoom = zoom;

            //memorisation du centre de l'image dans les conditionn actuelles
            PointF centersrc = new PointF((sizePos.x/rapportImgToImgView)/zoom+imageViewWidth/2,(sizePos.y/rapportImgToImgView)/zoom+imageViewHeight/2);

            zoom += coefZoom;

            //on calcule le nouveau centre de l'image
            PointF centerfin = new PointF((centersrc.x*zoom)/oldzoom,(centersrc.y*zoom)/oldzoom);

            // The ratio must be recomputed after the zoom changes and before translate, because
            // translate scales its deltas with it.
            if (!isVertical)
                rapportImgToImgView = imageWidth / (imageViewWidth * zoom);
            else
                rapportImgToImgView = imageHeight / (imageViewHeight * zoom);

            return translate((centerfin.x-centersrc.x),(centerfin.y-centersrc.y));
        }

        return false;

    }

    public boolean isZoomMax()
    {
        //est ce que l'on atteind le zoom maximum ?
        return (zoom>=(LIMIT_ZOOM_MAX-coefZoom));
    }

    /**
     * Diminue le zoom de l'image
     */
    public boolean zoommoins()
    {
        //vérifie que l'on ai pas atteind le zoom min
        if((zoom-coefZoom)>=LIMIT_ZOOM_MIN)
        {
            float oldzoom = zoom;

            //memorisation du centre de l'image dans les conditionn actuelles
            PointF centersrc = new PointF((sizePos.x/rapportImgToImgView)/zoom+imageViewWidth/2,(sizePos.y/rapportImgToImgView)/zoom+imageViewHeight/2);

            zoom -= coefZoom;

            PointF centerfin = new PointF((centersrc.x*zoom)/oldzoom,(centersrc.y*zoom)/oldzoom);

            if (!isVertical)
                rapportImgToImgView = imageWidth / (imageViewWidth * zoom);
            else
                rapportImgToImgView = imageHeight / (imageViewHeight * zoom);

            return translate((centerfin.x - centersrc.x),(centerfin.y - centersrc.y));
        }
        return false;
    }

    /**
     * Mets à jours les données de l'image
     */
    public void refreshDatasImage()
    {
        // The dimensions are only known once layout is done, so they are read in the next pre-draw
        // pass.
        imageView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    /**
     * Rafraichis l'affichage de l'image
     */
    private boolean refreshImageShow()
    {
        boolean result = false;
        try
        {
            RectF viewRect = new RectF(0, 0, imageViewWidth, imageViewHeight);
            // The visible source rectangle is the image divided by the zoom, offset by the stored
            // position, and mapped onto the view anchored top-left (START).
            RectF imageRect = new RectF(0, 0, imageWidth / zoom, imageHeight / zoom);
            imageRect.offset(sizePos.x / zoom, sizePos.y / zoom);
            matrixImageView.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.START);
            imageView.setImageMatrix(matrixImageView);
            result = true;
        }
        catch (Exception e)
        {
            GestionLog.logError("error ImageViewer.refreshImageShow : "+e.getMessage());
        }
        return result;
    }

    /**
     * Déplace la croppe de l'image
     */
    public boolean translate(float _x, float _y)
    {
        // Screen deltas are turned into image units: for example 10 px with a ratio of 2 and a
        // zoom of 1.2 gives a 24 unit move.
        float x = _x * rapportImgToImgView * zoom; //redimensionner les valeurs en accord avec le conposante origine
        float y = _y * rapportImgToImgView * zoom;

        float zoomimgWidth = imageWidth*zoom; //calculs des valeurs zoomé
        float zoomimgHeight = imageHeight*zoom;

        //taille de l'image dans son composant (les ()= taille de la zone visible)
        float zoomImgViewWidth = imageViewWidth*rapportImgToImgView*zoom;
        float zoomImgViewHeight = imageViewHeight*rapportImgToImgView*zoom;

        // Half the surplus of the zoomed image over the visible area; when the image is larger it
        // is positive and is clamped to 0, so the origin limit is never pushed to the right of 0.
        float conteneurExterieur_Width = (zoomimgWidth-zoomImgViewWidth)/2; //calcule espace exterieur/intérieur du composant
        float conteneurExterieur_Height = (zoomimgHeight-zoomImgViewHeight)/2;

        if (conteneurExterieur_Width>0) conteneurExterieur_Width = 0; //si c'est superieur a 0 on ramene a 0
        if (conteneurExterieur_Height>0) conteneurExterieur_Height = 0; //si c'est superieur a 0 on ramene a 0

        //limites
        PointF origineImage = new PointF(conteneurExterieur_Width, conteneurExterieur_Height); //deplacement de loriginine dans l'image en mouvement
        // The far limit is the origin minus whichever is smaller, the zoomed image or the visible
        // area, so a picture narrower than the view cannot slide past its own edge.
        PointF limiteImage = new PointF(    ((zoomImgViewWidth>zoomimgWidth    ) ?origineImage.x-zoomimgWidth :origineImage.x-zoomImgViewWidth),
                                            ((zoomImgViewHeight>zoomimgHeight  ) ?origineImage.y-zoomimgHeight :origineImage.y-zoomImgViewHeight));

        PointF imgMove = new PointF(sizePos.x+x, sizePos.y+y);
        // The image's far edge is tested by shifting the candidate position back by the zoomed
        // size; if that edge goes beyond limiteImage, the position is pinned at limiteImage plus
        // the size.
        PointF imgMove_simulate = new PointF(sizePos.x+x-zoomimgWidth, sizePos.y+y-zoomimgHeight); //besoin de simulé la limite de l'image pour pour gerer l'arret propre du déplacement
        
        //calcul des positions en fonction des limites
        float posx = ( imgMove.x>= origineImage.x ? //etape1
                            ( limiteImage.x>=imgMove_simulate.x ? //etape2
                                    imgMove.x //endehors des 2 limites
                                    :
                                    limiteImage.x+zoomimgWidth //ce passe la limite
                            )
                            :
                            origineImage.x //ce passe l'origine
                    );

        float posy = ( imgMove.y>= origineImage.y ? //etape1
                            ( limiteImage.y>=imgMove_simulate.y ? //etape2
                                    imgMove.y //endehors des 2 limites
                                    :
                                    limiteImage.y+zoomimgHeight //ce passe la limite
                            ) 
                            : 
                            origineImage.y//ce passe l'origine
                    );

        setPosition(posx, posy);
        
        return refreshImageShow();
    }

    /**
     * Definie le pas de zoom de l'image
     */
    public void setCoefZoom(float CoefZoom)
    {
        this.coefZoom = CoefZoom;
    }

    /**
     * Definie le zoom
     */
    public void setZoom(float zoom)
    {
        // Unlike zoomplus, this leaves rapportImgToImgView and the position unchanged.
        if (zoom!=this.zoom)
        {
            this.zoom = zoom;
            refreshImageShow();
        }    
    }

    /**
     * Positionne l'image
     */
    private void setPosition(float x, float y)
    {
        sizePos.set(x, y);
    }

    /**
     * Classe de redimenssionnement de l'image
     */
    private class UpdateImageView implements ViewTreeObserver.OnPreDrawListener
    {
        @Override
        public boolean onPreDraw()
        {
            float space_x = 0, space_y = 0;
            try
            {
                // The listener removes itself so the measurement runs once for each
                // refreshDatasImage call.
                imageView.getViewTreeObserver().removeOnPreDrawListener(this);

                imageViewHeight = imageView.getMeasuredHeight(); //on mesure les dimension de la view
                imageViewWidth = imageView.getMeasuredWidth();
                imageHeight = imageView.getDrawable().getIntrinsicHeight(); //on mesure les dimension de l'image
                imageWidth = imageView.getDrawable().getIntrinsicWidth();

                // A zero view or image height gives an infinite or NaN ratio; that is not caught
                // here.
                float viewRatio = imageViewWidth / imageViewHeight;
                float imgRatio = imageWidth / imageHeight;

                //calcul du rapport entre la taille de l'image et la taille disponible (en fonction de la verticalite ou de l'horizontalite)
                if (viewRatio<imgRatio)
                {
                    isVertical = false;
                    rapportImgToImgView = imageWidth/imageViewWidth;
                    //calcul l'espace entre l'image et la view
                    space_y = imageViewWidth/imageWidth*imageHeight; //etape1 : on calcul la hauteur prise par l'image apres zoom
                    // A negative offset in image units, half the unused height: for example, a
                    // 1000x500 view showing a 2000x500 image gives a height of 250, then
                    // -(250/2)*2 = -250.
                    space_y = -((imageViewHeight-space_y)/2)*rapportImgToImgView; //etape2 : on calcul la moitier de la difference de la taille (Hauteur) de l'image comparé à la hauteur disponible puis multiplication par le rapprot origine et l'inverse
                }
                else
                {
                    isVertical = true;
                    rapportImgToImgView = imageHeight/imageViewHeight;
                    //calcul l'espace entre l'image et la view
                    space_x = imageViewHeight/imageHeight*imageWidth; //etape1 : on calcul la largeur prise par l'image apres zoom
                    space_x = -((imageViewWidth-space_x)/2)*rapportImgToImgView; //etape2 : on calcul la moitier de la difference de la taille (Largeur) de l'image comparé à la largeur disponible puis multiplication par le rapprot origine et l'inverse
                }

                setPosition(space_x, space_y);

                refreshImageShow();
            }
            catch (Exception e)
            {
                GestionLog.logWarning("Error ViewerImage.UpdateImageView.onPreDraw: "+e.getMessage());
            }
            return true;
        }
    }
}
