/*
 * Configures the Guice injector for meeting services. Each interface is mapped either to an
 * implementation class or to a provider that hands out a shared object, and a set of classes get
 * their static members injected. The context and the organizer model go through providers, so
 * injecting them yields the object the provider holds rather than a fresh one. Static injection
 * runs when the injector is built, so the static fields of those classes are unset before that
 * point.
 */
package com.seltaren.universal.external.roboguice.modules.services;

import com.seltaren.universal.helpers.join.IJoinMeetingFlowController;
import com.seltaren.universal.helpers.join.IJoinMeetingFlowSession;
import com.seltaren.universal.helpers.join.JoinMeetingFlowControllerProvider;
import com.seltaren.universal.helpers.join.JoinMeetingFlowSessionProvider;
import com.seltaren.universal.miscellaneous.G2MContext;
import com.seltaren.universal.miscellaneous.G2MController;
import com.seltaren.universal.miscellaneous.IG2MController;
import com.seltaren.universal.miscellaneous.SharedSettingsPublisher;
import com.seltaren.universal.models.IOrganizerModel;
import com.seltaren.universal.models.VideoSessionModel;
import com.seltaren.universal.services.IJoinSessionService;
import com.seltaren.universal.services.IServiceResolverService;
import com.seltaren.universal.services.JoinSessionService;
import com.seltaren.universal.services.MeetingService;
import com.seltaren.universal.services.ServiceResolverService;
import com.seltaren.universal.ui.fragments.HallwayFragment;
import com.seltaren.universal.ui.helpers.HostScreenSelector;
import com.seltaren.universal.ui.helpers.IHostScreenSelector;
import com.seltaren.universal.ui.helpers.InviteByEmail;
import com.seltaren.universal.ui.helpers.StartAndEndMeetingUtil;
import com.seltaren.universal.util.QualtricsUtil;
import com.google.inject.AbstractModule;

public class G2MBaseRoboModule extends AbstractModule {

    @Override
    protected void configure() {
        // G2MContextProvider returns one static instance, so every injection point receives the
        // same G2MContext.
        bind(G2MContext.class).toProvider(G2MContextProvider.class);
        bind(IJoinMeetingFlowController.class)
                .toProvider(JoinMeetingFlowControllerProvider.class);
        bind(IJoinMeetingFlowSession.class).toProvider(
                JoinMeetingFlowSessionProvider.class);
        // No scope is set on these direct bindings here, so whether an instance is shared depends
        // on the implementation classes themselves.
        bind(IHostScreenSelector.class).to(HostScreenSelector.class);
        bind(IServiceResolverService.class).to(ServiceResolverService.class);
        bind(IJoinSessionService.class).to(JoinSessionService.class);
        bind(IG2MController.class).to(G2MController.class);
        // The provider builds the model on first request and injects its members before handing it
        // out.
        bind(IOrganizerModel.class).toProvider(
                OrganizerModelProvider.class);

        // Static members of these classes are injected as well
        requestStaticInjection(G2MContext.class);
        requestStaticInjection(StartAndEndMeetingUtil.class);
        requestStaticInjection(HallwayFragment.class);
        requestStaticInjection(MeetingService.class);
        requestStaticInjection(InviteByEmail.class);
        requestStaticInjection(HostScreenSelector.class);
        requestStaticInjection(VideoSessionModel.class);
        requestStaticInjection(SharedSettingsPublisher.class);
        requestStaticInjection(QualtricsUtil.class);
    }
}
